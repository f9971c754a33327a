package com.pos.core.data

import com.pos.core.db.Bill

/** A statement for one customer: their bills, the items they bought, and the money. */
data class CustomerStatement(
    val orders: List<Bill>,
    val items: List<Triple<String, Long, Long>>,
    val billedPaise: Long,
    val paidPaise: Long,
    val duePaise: Long,
)
