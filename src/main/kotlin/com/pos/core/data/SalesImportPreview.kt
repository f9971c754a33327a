package com.pos.core.data

/** Parsed sales report, ready for review: resolved lines, unmatched names, skipped rows. */
data class SalesImportPreview(
    /** Resolved against the menu; variant null = base item. */
    val lines: List<SoldLine>,
    /** Sold item labels that don't match the menu (label, qty). */
    val unmatched: List<Pair<String, Long>>,
    /** Unparseable rows with a reason (line number in file, reason). */
    val skipped: List<Pair<Int, String>>,
    /** Columns we could not find by name variants. */
    val missingColumns: List<String>,
) {
    /**
     * Counts only lines matched to the menu; unmatched and skipped rows add nothing.
     */
    val totalQty: Long get() = lines.sumOf { it.qty }
}
