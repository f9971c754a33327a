package com.pos.core.db

/**
 * One money receipt from a customer: the amount, its mode, the part taken as advance, a note,
 * and when and by whom it was recorded.
 */
data class Customer_receipt (
    val id: Long,
    val customer_id: Long,
    val amount_paise: Long,
    val mode: String,
    val advance_paise: Long,
    val note: String,
    val created_at: Long,
    val created_by: String,
)
