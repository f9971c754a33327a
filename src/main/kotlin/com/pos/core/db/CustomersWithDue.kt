/*
 * Holds one customer's stored profile together with a due total and an optional oldest value;
 * flags such as is_favorite are Long, not Boolean.
 */
package com.pos.core.db

data class CustomersWithDue (
  val id: Long,
  val phone: String,
  val name: String,
  val note: String,
  val created_at: Long,
  val updated_at: Long,
  val locality: String,
  val email: String,
  val birth_date: String?,
  val anniversary: String?,
  val no_updates: Long,
  val is_favorite: Long,
  val tags: String,
  val gstin: String,
  val promise_date: String?,
  val promise_note: String,
  val due: Long,
  val oldest: Long?
)
