/*
 * Holds one summed payment total, grouped by mode and gateway.
 */
package com.pos.core.db

data class PaymentTotalsBetween(
  val mode: String,
  val gateway: String,
  val total: Long
)
