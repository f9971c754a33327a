/*
 * Holds one bill as an immutable value; the generated equals, hashCode and copy cover every field,
 * so any change means building a new copy.
 */
package com.pos.core.db

/**
 * Money fields are whole paise stored as Long, which keeps sums exact; nullable fields such as
 * table_id or closed_at may simply be absent.
 */
data class Bill(
    val id: Long,
    val bill_no: Long,
    val order_type: String,
    val table_id: Long?,
    val status: String,
    val subtotal_paise: Long,
    val discount_paise: Long,
    val tax_paise: Long,
    val round_off_paise: Long,
    val total_paise: Long,
    val created_at: Long,
    val closed_at: Long?,
    val cancelled_at: Long?,
    val cancel_reason: String?,
    val cancelled_by: String?,
    val created_by: String,
    val customer_id: Long?,
    val printed_at: Long?,
    val covers: Long,
    val waiter_id: Long?,
    val note: String,
    val delivery_charge_paise: Long,
    val container_charge_paise: Long,
    val tip_paise: Long,
    val waived_paise: Long,
    val complimentary: Long,
    val settled_by: String?,
    val aggregator_order_id: String,
    val commission_bp: Long
)
