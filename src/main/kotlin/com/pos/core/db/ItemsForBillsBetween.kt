/*
 * Carries one immutable row that combines line-item fields with bill-level fields (bill_status,
 * bill_no, bill_created_at) and menu fields (category_id, hsn); kot_id and void_reason are its
 * only nullable columns.
 */
package com.pos.core.db

data class ItemsForBillsBetween(
    val id: Long,
    val bill_id: Long,
    val menu_item_id: Long,
    val name_snapshot: String,
    val unit_price_paise: Long,
    val price_includes_tax: Long,
    val tax_rate_bp: Long,
    val qty: Long,
    val kot_id: Long?,
    val status: String,
    val void_reason: String?,
    val options_key: String,
    val note: String,
    val bill_status: String,
    val bill_no: Long,
    val bill_created_at: Long,
    val category_id: Long,
    val hsn: String
)
