package com.pos.core.data

// Sorts item entries by their third value, highest first
class ItemSalesComparator : Comparator<Triple<String, String, Long>> {
    /**
     * Swapped arguments sort descending; equal totals compare as 0, so stable sorts keep input
     * order.
     */
    override fun compare(a: Triple<String, String, Long>, b: Triple<String, String, Long>): Int =
        compareValues(b.third, a.third)
}
