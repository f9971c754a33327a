package com.pos.core.data

/** A self-order, flattened to plain data. */
data class SelfOrderIn(
    val remoteId: String,
    val tableId: Long?,
    val tableName: String,
    val customerName: String,
    val phone: String,
    val carNumber: String,
    val carColour: String,
    val spot: String,
    val note: String,
    val totalPaise: Long,
    val createdAt: Long,
    val lines: List<SelfOrderLineIn>,
)
