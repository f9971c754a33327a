/*
 * Describes a stock item; its low-stock level and pack size are Long milli values.
 */
package com.pos.core.db

data class Inventory_item (
  val id: Long,
  val name: String,
  val unit: String,
  val low_stock_milli: Long,
  val active: Long,
  val pack_name: String,
  val pack_size_milli: Long
)
