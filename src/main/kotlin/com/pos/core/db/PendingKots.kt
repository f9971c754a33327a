/*
 * Holds one kot row with fields of its bill; table_id may be null.
 */
package com.pos.core.db

data class PendingKots(
  val id: Long,
  val kot_no: Long,
  val created_at: Long,
  val bill_id: Long,
  val bill_no: Long,
  val order_type: String,
  val table_id: Long?,
  val order_note: String,
  val created_by: String,
  val aggregator_order_id: String
)
