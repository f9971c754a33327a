/*
 * Waiter record; `active` is stored as a `Long`, not a Boolean.
 */
package com.pos.core.db

data class Waiter(
    val id: Long,
    val name: String,
    val phone: String,
    val active: Long,
    val note: String
)
