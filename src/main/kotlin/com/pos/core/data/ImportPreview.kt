package com.pos.core.data

/** What an import would add to the menu. */
data class ImportPreview(
    val rows: List<ImportRow>,
    /** Rows left out, with the sheet's row number for each. */
    val skipped: List<Pair<Int, String>>,
    /** Columns in the sheet that the importer did not use. */
    val unusedColumns: List<String>,
    /** Columns it needed but could not find. */
    val missingColumns: List<ImportField>,
) {
    val categories: Set<String> get() = rows.map { it.category }.toSet()
    /**
     * An item is its category plus its name, so one name under two categories counts twice.
     */
    val items: Set<Pair<String, String>> get() = rows.map { it.category to it.name }.toSet()
    /**
     * Counts rows that have a variant, so duplicates are not merged.
     */
    val variants: Int get() = rows.count { it.variant != null }
}
