/*
 * Holds one customer row with Long created and updated times and Long flags no_updates and
 * is_favorite; birth_date, anniversary and promise_date may be null.
 */
package com.pos.core.db

public data class Customer(
  public val id: Long,
  public val phone: String,
  public val name: String,
  public val note: String,
  public val created_at: Long,
  public val updated_at: Long,
  public val locality: String,
  public val email: String,
  public val birth_date: String?,
  public val anniversary: String?,
  public val no_updates: Long,
  public val is_favorite: Long,
  public val tags: String,
  public val gstin: String,
  public val promise_date: String?,
  public val promise_note: String,
)
