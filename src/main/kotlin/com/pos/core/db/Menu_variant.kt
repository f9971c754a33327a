/*
 * Holds one variant row of a menu item; online_price_paise is nullable, unlike price_paise, so it
 * may be absent.
 */
package com.pos.core.db

data class Menu_variant(
    val id: Long,
    val menu_item_id: Long,
    val name: String,
    val price_paise: Long,
    val sort_order: Long,
    val active: Long,
    val online_price_paise: Long?,
)
