/*
 * Value type: phone, optional name, order count, accepted paise, and nullable first and last
 * times.
 */
package com.pos.core.db

data class QrCustomers(
  val phone: String,
  val name: String?,
  val orders: Long,
  val accepted_paise: Long,
  val first_at: Long?,
  val last_at: Long?,
)
