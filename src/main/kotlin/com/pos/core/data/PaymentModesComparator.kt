package com.pos.core.data

// Sorts payment mode rows by their third column, highest first
class PaymentModesComparator : Comparator<List<Any>> {
    /**
     * A row with under three columns or a non-Long third throws.
     */
    override fun compare(a: List<Any>, b: List<Any>): Int = compareValues(b[2] as Long, a[2] as Long)
}
