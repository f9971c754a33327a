/*
 * Lists order channels and which ones count as online.
 */
package com.pos.core.data

/** The order channel. */
enum class OrderType {
    DINE_IN, TAKEAWAY, DELIVERY, SWIGGY, ZOMATO;

    /** Swiggy/Zomato orders. */
    val isOnline: Boolean get() = this == SWIGGY || this == ZOMATO

    companion object {
        /**
         * Exact, case-sensitive match; unknown names give null rather than throwing.
         */
        fun of(name: String): OrderType? = entries.firstOrNull { it.name == name }
    }
}
