package com.pos.core.db

/**
 * A supplier that purchases are bought from; active is a 0/1 flag.
 */
data class Vendor(
    val id: Long,
    val name: String,
    val phone: String,
    val active: Long,
    val created_at: Long,
)
