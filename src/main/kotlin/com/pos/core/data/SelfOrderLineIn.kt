package com.pos.core.data

/** One priced line of a self-order. [variantId] is optional. */
data class SelfOrderLineIn(
    val menuItemId: Long,
    val variantId: Long?,
    val addonIds: List<Long>,
    val qty: Long,
    val name: String,
    val unitPaise: Long,
)
