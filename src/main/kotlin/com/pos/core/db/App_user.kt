/*
 * Immutable value record for one user: name, role, stored PIN hash, numeric active flag and
 * discount limit.
 */
package com.pos.core.db

data class App_user(
  val id: Long,
  val name: String,
  val role: String,
  val pin_hash: String,
  val active: Long,
  val max_discount_bp: Long
)
