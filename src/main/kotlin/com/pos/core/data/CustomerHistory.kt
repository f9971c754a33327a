package com.pos.core.data

import com.pos.core.db.Bill

/**
 * One customer's order history with its visit count, total spend, amount due
 * and latest visit.
 */
data class CustomerHistory(
    val orders: List<Bill>,
    val visits: Int,
    val spentPaise: Long,
    val duePaise: Long,
    /** Time of the most recent visit, if any. */
    val lastVisit: Long?
)
