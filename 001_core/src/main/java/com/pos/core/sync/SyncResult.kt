package com.pos.core.sync

/** Outcome of one sync HTTP call. */
data class SyncResult(
    val ok: Boolean,
    val sent: Int = 0,
    val cleared: Int = 0,
    val accepted: Int = 0,
    val duplicates: Int = 0,
    val rejected: Int = 0,
    val httpStatus: Int? = null,
    val error: String? = null,
)
