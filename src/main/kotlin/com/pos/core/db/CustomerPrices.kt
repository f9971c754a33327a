package com.pos.core.db

/** A customer's own price for one menu item, alongside the item's name and menu price. */
data class CustomerPrices (
    val menu_item_id: Long, val price_paise: Long, val name: String, val menu_price: Long
)
