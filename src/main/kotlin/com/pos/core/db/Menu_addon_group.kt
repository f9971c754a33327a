/*
 * Holds one add-on group row for a menu item, with min_select and max_select bounds, sort order,
 * and an active flag kept as a Long.
 */
package com.pos.core.db

data class Menu_addon_group(
    val id: Long,
    val menu_item_id: Long,
    val name: String,
    val min_select: Long,
    val max_select: Long,
    val sort_order: Long,
    val active: Long,
)
