package com.pos.core.db

/** A bespoke price for one customer + item. */
data class Customer_price (
    val customer_id: Long,
    val menu_item_id: Long,
    val price_paise: Long,
)
