/*
 * Holds one Kot row linked to a bill by bill_id; ready_at may be null.
 */
package com.pos.core.db

data class Kot(
    val id: Long,
    val bill_id: Long,
    val kot_no: Long,
    val created_at: Long,
    val ready_at: Long?,
)
