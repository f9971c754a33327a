package com.pos.core.data

/** Quantity, in milli-units, used of one inventory item. */
data class StockUse(val inventoryItemId: Long, val qtyMilli: Long)
