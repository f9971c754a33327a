package com.pos.core.domain

public data class BillTotals(
    val subtotalPaise: Long,
    val discountPaise: Long,
    val taxablePaise: Long,
    val cgstPaise: Long,
    val sgstPaise: Long,
    val roundOffPaise: Long,
    val totalPaise: Long,
    /** Freight/loading charges added to the taxable value; their GST is
     *  included in CGST+SGST. */
    val chargesPaise: Long = 0,
) {
    val taxPaise: Long get() = cgstPaise + sgstPaise

    public companion object {
        /**
         * Returned when there are no lines, so any freight charge is left out too.
         */
        public val EMPTY: BillTotals = BillTotals(0, 0, 0, 0, 0, 0, 0)
    }
}
