/*
 * Holds the outcome of one sync: a success flag, item counts, and an optional HTTP status and
 * error.
 */
package com.pos.core.sync

/**
 * Counts default to zero, and status and error default to null.
 */
data class SyncResult(
    val ok: Boolean,
    val sent: Int = 0,
    val cleared: Int = 0,
    val accepted: Int = 0,
    val duplicates: Int = 0,
    val rejected: Int = 0,
    val httpStatus: Int? = null,
    val error: String? = null,
    val pulled: Int = 0,
    val skipped: Int = 0
)
