package com.pos.core.data

/** Orders food-cost report rows by their fourth column, highest first. */
class FoodCostDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        @Suppress("UNCHECKED_CAST")
        val ta = a as List<Any?>
        @Suppress("UNCHECKED_CAST")
        val tb = b as List<Any?>
        // Swapped arguments put the highest first; index 3 must hold a Long or this throws.
        return compareValues(tb[3] as Long, ta[3] as Long)
    }
}
