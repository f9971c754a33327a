package com.pos.core.db

// Slim query row type for WhatsApp audiences.

data class WaAudienceRows(
    val id: Long,
    val phone: String,
    val name: String,
    val no_updates: Long,
    val last_visit: Long?,
)
