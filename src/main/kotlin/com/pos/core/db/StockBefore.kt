/*
 * Pairs an inventory item id with a whole-number quantity value.
 */
package com.pos.core.db

data class StockBefore(
    val inventory_item_id: Long,
    val qty: Long
)
