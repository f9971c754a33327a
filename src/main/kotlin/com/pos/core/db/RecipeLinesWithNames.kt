/*
 * Pairs a recipe quantity with the inventory item's name and unit.
 */
package com.pos.core.db

data class RecipeLinesWithNames (
val menu_item_id: Long,
val inventory_item_id: Long,
val qty_milli: Long,
val inventory_name: String,
val unit: String
)
