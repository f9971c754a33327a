/*
 * Immutable record of one audit entry: the actor and action, the target entity and its id, and a
 * detail that may be null.
 */
package com.pos.core.db

data class Audit_log(
  val id: Long,
  val at: Long,
  val actor: String,
  val action: String,
  val entity: String,
  val entity_id: Long,
  val detail: String?
)
