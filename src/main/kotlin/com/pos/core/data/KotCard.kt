package com.pos.core.data

import com.pos.core.db.Bill_item

/** A single KOT with the order-level context that goes with it. */
data class KotCard(
    val kotId: Long,
    val kotNo: Long,
    val createdAt: Long,
    val billId: Long,
    val billNo: Long,
    /** Raw order-type key. */
    val orderType: String,
    val tableName: String?,
    val orderNote: String,
    val biller: String,
    val items: List<Bill_item>,
    /** Aggregator order id; empty by default. */
    val aggregatorOrderId: String = "",
)
