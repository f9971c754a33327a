/*
 * Records one closed business date: bill count, net sales and expected cash in paise, with counted
 * cash optional.
 */
package com.pos.core.db

data class Day_end (
  val id: Long,
  val business_date: String,
  val closed_at: Long,
  val closed_by: String,
  val bills: Long,
  val net_sales_paise: Long,
  val cash_expected_paise: Long,
  val cash_counted_paise: Long?,
  val note: String
)
