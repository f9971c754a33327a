package com.pos.core.db

/**
 * One addon inside a group.
 */
data class Menu_addon(
    val id: Long,
    val menu_item_id: Long,
    val group_id: Long,
    val name: String,
    val price_paise: Long,
    val sort_order: Long,
    val active: Long,
)
