/*
 * Carries the same fields as Kot plus bill_no, so the bill number comes along with each row.
 */
package com.pos.core.db

data class KotsBetween(
    val id: Long,
    val bill_id: Long,
    val kot_no: Long,
    val created_at: Long,
    val ready_at: Long?,
    val bill_no: Long,
)
