/*
 * Holds one bill line as an immutable value, with the money amount, tax rate, quantity and the
 * price_includes_tax flag all stored as Long.
 */
package com.pos.core.db

public data class Bill_item(
  public val id: Long,
  public val bill_id: Long,
  public val menu_item_id: Long,
  public val name_snapshot: String,
  public val unit_price_paise: Long,
  public val price_includes_tax: Long,
  public val tax_rate_bp: Long,
  public val qty: Long,
  public val kot_id: Long?,
  public val status: String,
  public val void_reason: String?,
  public val options_key: String,
  public val note: String,
)
