/*
 * One immutable menu item row; prices are Long paise, active and is_favorite are Long rather than
 * Boolean, and short_code, num_code, online_price_paise and image are nullable.
 */
package com.pos.core.db

data class Menu_item(
    val id: Long,
    val category_id: Long,
    val name: String,
    val short_code: String?,
    val price_paise: Long,
    val tax_rate_bp: Long,
    val price_includes_tax: Long,
    val food_type: String,
    val active: Long,
    val updated_at: Long,
    val is_favorite: Long,
    val num_code: String?,
    val open_price: Long,
    val online_price_paise: Long?,
    val image: String?,
    val hsn: String
)
