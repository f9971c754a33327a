package com.pos.core.printing

import java.io.IOException
import javax.print.DocFlavor
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc

/**
 * Wraps a printer the OS already knows about and writes raw ESC/POS bytes to
 * it as an `AUTOSENSE` byte-array document.
 */
class SystemPrinter(private val name: String) : PrinterTransport {

    override fun send(bytes: ByteArray) {
        // The name is checked when sending, not at construction, so an unset printer fails only on
        // print.
        require(name.isNotBlank()) { "printer name is not set" }
        val service = PrintServiceLookup.lookupPrintServices(null, null)
            .firstOrNull { it.name == name }
            ?: throw IOException("printer '$name' is not installed or is offline")
        val job = service.createPrintJob()
        job.print(SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null)
    }

    override fun toString(): String = name

    companion object {
        /** Names of the printers installed on this machine; empty if the lookup fails. */
        fun installedPrinters(): List<String> = runCatching {
            PrintServiceLookup.lookupPrintServices(null, null).map { it.name }
        }.getOrElse { emptyList() }
    }
}
