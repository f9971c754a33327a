package com.pos.core.data

/** What an import did. */
data class ImportResult(
    val categoriesCreated: Int,
    val itemsCreated: Int,
    val itemsUpdated: Int,
    val sizesSaved: Int,
    val itemIds: Map<String, Long> = emptyMap(),
)
