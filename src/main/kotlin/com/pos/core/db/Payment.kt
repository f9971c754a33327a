/*
 * Holds one payment row for a bill, amounts in whole paise.
 */
package com.pos.core.db

data class Payment(
  val id: Long,
  val bill_id: Long,
  val mode: String,
  val amount_paise: Long,
  val created_at: Long,
  val gateway: String,
  val note: String,
  val receipt_id: Long?
)
