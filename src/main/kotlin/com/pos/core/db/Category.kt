/*
 * Holds one category row, with sort_order and the active flag both stored as Long.
 */
package com.pos.core.db

public data class Category(
  public val id: Long,
  public val name: String,
  public val sort_order: Long,
  public val active: Long,
)
