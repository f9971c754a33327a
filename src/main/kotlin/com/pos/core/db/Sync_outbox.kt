/*
 * Row naming a table, a row id and a change timestamp.
 */
package com.pos.core.db

data class Sync_outbox(
    val id: Long,
    val table_name: String,
    val row_id: Long,
    val changed_at: Long
)
