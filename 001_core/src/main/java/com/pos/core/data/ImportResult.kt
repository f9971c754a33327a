package com.pos.core.data

/**
 * Tallies of what one menu import created, updated or saved.
 */
data class ImportResult(
    val categoriesCreated: Int,
    val itemsCreated: Int,
    val itemsUpdated: Int,
    val sizesSaved: Int,
)
