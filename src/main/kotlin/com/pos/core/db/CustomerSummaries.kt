package com.pos.core.db

/**
 * One customer's roll-up: visits, amount spent, amount due, advance and the last visit.
 */
data class CustomerSummaries (
    val id: Long, val phone: String, val name: String, val tags: String,
    val is_favorite: Long, val visits: Long, val spent: Long,
    val due: Long,
    val last_visit: Long?,
    val advance: Long,
)
