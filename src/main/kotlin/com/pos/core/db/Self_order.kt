/*
 * Holds one self-order with customer and car details, a paise total and status; table_id, bill_id
 * and handled_at may be null.
 */
package com.pos.core.db

data class Self_order (
    val remote_id: String,
    val table_id: Long?,
    val table_name: String,
    val customer_name: String,
    val phone: String,
    val car_number: String,
    val car_colour: String,
    val spot: String,
    val note: String,
    val total_paise: Long,
    val status: String,
    val reason: String,
    val bill_id: Long?,
    val created_at: Long,
    val handled_at: Long?,
    val handled_by: String,
    val reported: Long
)
