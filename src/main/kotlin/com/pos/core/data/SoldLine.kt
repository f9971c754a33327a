package com.pos.core.data

/** One sold line of a bill. */
data class SoldLine(val menuItemId: Long, val variantId: Long?, val qty: Long, val name: String)
