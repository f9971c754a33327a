package com.pos.core.data

/** One parsed menu row — a plain item, or one size variant of a size set
 *  (same [name] as a sibling but a different [variant]). */
data class ImportRow(
    val line: Int,
    val name: String,
    val category: String,
    val pricePaise: Long,
    val shortCode: String?,
    val numCode: String?,
    val foodType: String,
    val gstBp: Long?,
    val variant: String?,
    /** Optional online price (paise); null when none was given. */
    val onlinePricePaise: Long? = null,
)
