// PrinterStub: a stand-in for a network receipt printer, used by the project's tests and tries (not
// a real device). Each connection NetworkPrinter makes is one job, kept as job-N.bin (raw bytes) and
// job-N.txt (the text, ESC/POS commands dropped).
package com.pos.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class PrinterStub(val dir: File) {
    private lateinit var server: ServerSocket
    private val done = ArrayList<File>()
    private var next = 0
    val port: Int get() = server.localPort

    fun start(port: Int = 0): PrinterStub {
        dir.mkdirs()
        next = dir.list().orEmpty().count { it.endsWith(".bin") } // number on after earlier jobs
        server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true, name = "printer-stub") {
            while (true) {
                val socket = try { server.accept() } catch (e: IOException) { break } // closed by stop()
                val n = synchronized(this) { ++next }
                thread(isDaemon = true) {
                    val buf = ByteArrayOutputStream()
                    // Nothing is ever written back on the socket, whereas an ESC/POS printer
                    // answers a DLE EOT status request with a status byte.
                    socket.use { s ->
                        s.soTimeout = 30_000
                        try { s.getInputStream().copyTo(buf) } catch (e: IOException) {} // keep what came
                    }
                    File(dir, "job-$n.txt").writeText(textOf(buf.toByteArray()))
                    File(dir, "job-$n.bin").writeBytes(buf.toByteArray())
                    synchronized(this) { done += File(dir, "job-$n.bin") }
                }
            }
        }
        return this
    }

    fun stop() = server.close()

    /** job-N.bin of each job finished since start(), by N; job-N.txt sits beside it. */
    @Synchronized fun jobs(): List<File> = done.sortedBy { it.name.filter(Char::isDigit).toInt() }

    /** Waits up to [timeoutMs] until at least [count] jobs are finished; true if they are. */
    fun awaitJobs(count: Int, timeoutMs: Long = 5_000): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (jobs().size < count) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
        return true
    }

    companion object {
        /** Printable ASCII and newlines; the ESC/POS commands Receipt.toBytes writes are skipped whole. */
        fun textOf(b: ByteArray): String = buildString {
            var i = 0
            while (i < b.size) {
                val c = b[i].toInt() and 0xFF
                val cmd = b.getOrNull(i + 1)?.toInt()?.toChar()
                i += when {
                    c == 0x1B && cmd == '@' -> 2 // ESC @ init
                    c == 0x1B && cmd == 'p' -> 5 // ESC p m t1 t2 drawer kick
                    // Every other ESC command is skipped as three bytes, though in ESC/POS some
                    // have other lengths, such as ESC 2 with two.
                    c == 0x1B -> 3 // ESC a n align, ESC E n bold, ESC d n feed
                    c == 0x1D && cmd == 'V' -> if ((b.getOrNull(i + 2)?.toInt() ?: 0) >= 65) 4 else 3 // GS V m [n] cut
                    c == 0x1D -> 3 // GS ! n size
                    else -> { if (c == 0x0A || c in 0x20..0x7E) append(c.toChar()); 1 }
                }
            }
        }
    }
}

fun main(args: Array<String>) {
    val dir = File(args.getOrNull(1) ?: "printer-jobs")
    val stub = PrinterStub(dir).start(args.getOrNull(0)?.toInt() ?: 9100)
    println("PrinterStub (a stand-in, not a real printer) on 127.0.0.1:${stub.port}, jobs in ${dir.absolutePath}")
    Thread.currentThread().join()
}
