package com.pos.core.data

/** Totals for one revenue channel. */
data class ChannelTotal(
    val type: OrderType,
    val bills: Long,
    val grossPaise: Long,
    val commissionPaise: Long
) {
    /** Gross takings minus the channel's commission. */
    val netPaise: Long get() = grossPaise - commissionPaise
}
