/*
 * Carries one movement result row: an inventory item id, the movement type as text, and a
 * quantity.
 */
package com.pos.core.db

data class MovementsBetween(
    val inventory_item_id: Long,
    val type: String,
    val qty: Long,
)
