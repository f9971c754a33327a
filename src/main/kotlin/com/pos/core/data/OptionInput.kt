package com.pos.core.data

/** One size or add-on as entered. */
data class OptionInput(
    val name: String,
    val pricePaise: Long,
    /** Null = no separate online price. */
    val onlinePricePaise: Long? = null,
    /** Raw materials used by this option. */
    val stock: List<StockUse> = emptyList(),
)
