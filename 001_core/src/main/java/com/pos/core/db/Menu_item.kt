package com.pos.core.db

/**
 * Money is whole paise in Long; short_code, num_code, online_price_paise and image may be null.
 */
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
)
