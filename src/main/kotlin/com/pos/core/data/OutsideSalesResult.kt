package com.pos.core.data

/** What recording outside sales did, and which items had no recipe. */
data class OutsideSalesResult(
    val lines: Int,
    val entries: Int,
    val withoutRecipe: List<String>,
)
