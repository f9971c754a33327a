/*
 * Holds one vendor payment row, with amount_paise stored as an integer Long.
 */
package com.pos.core.db

data class Vendor_payment(
    val id: Long,
    val vendor_id: Long,
    val amount_paise: Long,
    val mode: String,
    val note: String,
    val created_at: Long,
    val created_by: String,
)
