/*
 * Ties a menu item option, keyed by option_kind and option_name, to an inventory item and a
 * qty_milli amount.
 */
package com.pos.core.db

data class Option_recipe_line(
    val menu_item_id: Long,
    val option_kind: String,
    val option_name: String,
    val inventory_item_id: Long,
    val qty_milli: Long,
)
