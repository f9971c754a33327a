/*
 * Immutable pair of a bill_id and its due amount, compared by value.
 */
package com.pos.core.db

data class OutstandingDue(
    val bill_id: Long,
    val due: Long,
)
