/*
 * A menu item's quantity of one inventory item, as qty_milli.
 */
package com.pos.core.db

data class Recipe_line (
    val menu_item_id: Long,
    val inventory_item_id: Long,
    val qty_milli: Long
)
