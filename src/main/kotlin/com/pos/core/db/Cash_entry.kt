/*
 * Holds one cash entry, with its type as free text and its amount as a Long.
 */
package com.pos.core.db

public data class Cash_entry(
  public val id: Long,
  public val at: Long,
  public val type: String,
  public val amount_paise: Long,
  public val note: String,
  public val actor: String,
)
