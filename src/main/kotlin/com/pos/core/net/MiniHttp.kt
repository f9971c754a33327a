/*
 * Sends blocking HTTP requests through HttpURLConnection, built from a fluent Request that holds
 * the method, read timeout, headers and an optional text or file body. open configures the
 * connection and writes any body before handing it over. send, stream and bytes then read the
 * status and body, and each disconnects in a finally block.
 */
package com.pos.core.net

import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** Tiny blocking HTTP helper over HttpURLConnection. */
class MiniHttp(private val connectTimeoutMs: Int = 8_000) {

    /**
     * Each builder call changes and returns the same Request, so a later post replaces the method
     * set by get, and a repeated header name overwrites its value while keeping insertion order.
     */
    class Request(val url: String) {
        internal var method = "GET"
        /**
         * Read timeout in milliseconds; the connect timeout comes from the MiniHttp instance.
         */
        internal var timeoutMs = 20_000
        internal val headers = LinkedHashMap<String, String>()
        internal var bytes: ByteArray? = null
        internal var file: File? = null

        fun timeout(ms: Int) = apply { timeoutMs = ms }
        fun header(name: String, value: String) = apply { headers[name] = value }
        fun get() = apply { method = "GET" }
        fun post(text: String) = apply { method = "POST"; bytes = text.toByteArray() }
        fun post(file: File) = apply { method = "POST"; this.file = file }
    }

    class Response(val status: Int, val body: String)

    fun send(req: Request): Response {
        val c = open(req)
        return try {
            val status = c.responseCode
            // errorStream can be null, in which case the status comes back with an empty body.
            val stream = c.body() ?: return Response(c.responseCode, "")
            // Bytes are decoded with the platform default charset.
            stream.use { Response(status, String(it.readBytes())) }
        } finally {
            c.disconnect()
        }
    }

    fun <T> stream(req: Request, read: (status: Int, body: InputStream?) -> T): T {
        val c = open(req)
        return try {
            // use accepts a null stream, so read receives null instead of failing, and the stream
            // is closed once read returns.
            c.body().use { read(c.responseCode, it) }
        } finally {
            c.disconnect()
        }
    }

    fun bytes(req: Request): Pair<Int, ByteArray> = stream(req) { status, body ->
        status to (body?.readBytes() ?: ByteArray(0))
    }

    private fun open(req: Request): HttpURLConnection {
        val c = URL(req.url).openConnection() as HttpURLConnection
        c.connectTimeout = connectTimeoutMs
        c.readTimeout = req.timeoutMs
        c.instanceFollowRedirects = true
        c.requestMethod = req.method
        req.headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        val bytes = req.bytes
        val file = req.file
        if (bytes != null || file != null) {
            c.doOutput = true
            // Text bodies skip this call; a file's length is known up front, so it can stream
            // without being buffered in memory.
            file?.let { c.setFixedLengthStreamingMode(it.length()) }
            try {
                c.outputStream.use { out ->
                    when {
                        bytes != null -> out.write(bytes)
                        file != null -> file.inputStream().use { it.copyTo(out) }
                    }
                }
            } catch (e: Exception) {
                // The caller never gets the connection when the upload fails, so it is closed here.
                c.disconnect()
                throw e
            }
        }
        return c
    }

    private fun HttpURLConnection.body(): InputStream? =
        if (responseCode >= 400) errorStream else inputStream
}
