package com.pos.core.domain

/**
 * One line's tax split — the [BillCalculator.lineTaxes] output.
 */
public data class LineTax(
    val taxRateBp: Long,
    /** Base after list→pre-tax; equals [taxablePaise] when no allocated discount. */
    val preTaxPaise: Long,
    val discountPaise: Long,
    val taxablePaise: Long,
    val taxPaise: Long,
)
