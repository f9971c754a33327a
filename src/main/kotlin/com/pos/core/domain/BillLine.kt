package com.pos.core.domain

/**
 * One bill row. lineTaxes rejects it unless qty is positive and price and rate are non-negative.
 */
public data class BillLine(
    val unitPricePaise: Long,
    val qty: Long,
    /** Tax rate in basis points: 500 bp = 5%. */
    val taxRateBp: Long,
    /** True when [unitPricePaise] already includes GST: back it out via
     *  price×10 000/(10 000+bp) instead of adding tax on top. */
    val priceIncludesTax: Boolean,
)
