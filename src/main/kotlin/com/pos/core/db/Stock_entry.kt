/*
 * One stock movement row for an item; bill reference and note nullable.
 */
package com.pos.core.db

data class Stock_entry(
    val id: Long,
    val inventory_item_id: Long,
    val at: Long,
    val type: String,
    val qty_milli: Long,
    val ref_bill_id: Long?,
    val note: String?
)
