package com.pos.core.printing

/**
 * Destination for one already-built ESC/POS byte stream.
 */
interface PrinterTransport {
    /** Sends [bytes] to the physical printer. */
    fun send(bytes: ByteArray)
}
