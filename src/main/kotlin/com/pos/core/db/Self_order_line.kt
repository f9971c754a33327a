/*
 * One self-order line: menu item, optional variant, addon_ids text, quantity and paise unit price.
 */
package com.pos.core.db

data class Self_order_line (
    val id: Long,
    val remote_id: String,
    val menu_item_id: Long,
    val variant_id: Long?,
    val addon_ids: String,
    val qty: Long,
    val name: String,
    val unit_price_paise: Long
)
