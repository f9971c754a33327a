package com.pos.core.printing

import java.net.InetSocketAddress
import java.net.Socket

/**
 * Sends raw bytes to a network printer over a TCP socket (port 9100 by default).
 */
class NetworkPrinter(
    private val host: String,
    private val port: Int = 9100,
    private val timeoutMs: Int = 5_000,
) : PrinterTransport {

    override fun send(bytes: ByteArray) {
        // A blank host fails here with IllegalArgumentException before any socket is opened.
        require(host.isNotBlank()) { "printer IP address is not set" }
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), timeoutMs)
            // soTimeout bounds reads only; the connect above takes its own timeout.
            socket.soTimeout = timeoutMs
            socket.getOutputStream().apply {
                write(bytes)
                flush()
            }
        }
    }

    override fun toString(): String = "$host:$port"
}
