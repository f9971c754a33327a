package com.pos.core.data

// Sorts category rows by their third column, highest first
class CategorySalesComparator : Comparator<List<Any>> {
    /**
     * Swapped arguments sort descending; a non-Long or missing third column throws.
     */
    override fun compare(a: List<Any>, b: List<Any>): Int = compareValues(b[2] as Long, a[2] as Long)
}
