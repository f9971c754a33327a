/*
 * Names a dining table and its area; active is a Long flag.
 */
package com.pos.core.db

data class Dining_table (
  val id: Long,
  val name: String,
  val active: Long,
  val area: String
)
