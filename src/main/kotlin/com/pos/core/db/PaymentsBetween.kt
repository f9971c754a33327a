/*
 * A payment row with its bill's status carried alongside.
 */
package com.pos.core.db

data class PaymentsBetween(
  val id: Long,
  val bill_id: Long,
  val mode: String,
  val amount_paise: Long,
  val created_at: Long,
  val gateway: String,
  val note: String,
  val receipt_id: Long?,
  val bill_status: String
)
