/*
 * Holds one campaign row; repeat_weekday and last_run may be null.
 */
package com.pos.core.db

data class Wa_campaign(
    val id: Long,
    val message: String,
    val audience: String,
    val repeat_weekday: Long?,
    val last_run: String?,
    val active: Long,
    val created_at: Long,
)
