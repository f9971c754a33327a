package com.pos.core.printing

/**
 * The independently configured printers: the kitchen (KOT) printer and the
 * bill printer. Each role has its own settings, keyed by [key].
 */
enum class PrinterRole(internal val key: String) {
    /**
     * These strings are part of every stored key, e.g. "printer.kot.port", so changing one orphans
     * saved settings.
     */
    KOT("kot"),
    BILL("bill")
}
