package com.pos.core.cloud

/**
 * This install's Cloud identity — what links the device to a server-side account.
 */
data class CloudAccount(
    val outletId: String,
    /** Reference ID of the account. */
    val refId: String,
    val outletName: String,
    val deviceId: String,
    /** Per-device secret. */
    val deviceKey: String,
    /** [STATUS_ACTIVE] or [STATUS_DISABLED]. */
    val status: String,
    /** When the free trial ends, if known. */
    val trialEndsAt: Long? = null,
    /** Whether the server holds a backup for this account. */
    val hasBackup: Boolean = false,
    /** When the newest backup on the server was made, if known. */
    val backupAt: Long? = null,
) {
    /**
     * Only the exact string "disabled" counts. Any other status, including an unknown or
     * differently cased one, reads as not disabled.
     */
    val disabled: Boolean get() = status == STATUS_DISABLED

    companion object {
        const val STATUS_ACTIVE = "active"
        const val STATUS_DISABLED = "disabled"
    }
}
