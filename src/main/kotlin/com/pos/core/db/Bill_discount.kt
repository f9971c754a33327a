/*
 * Holds one discount row, linked to its bill through bill_id, as an immutable value.
 */
package com.pos.core.db

data class Bill_discount(
    val id: Long,
    val bill_id: Long,
    val scope: String,
    val target_id: Long?,
    val kind: String,
    val value_: Long,
    val amount_paise: Long,
    val reason: String
)
