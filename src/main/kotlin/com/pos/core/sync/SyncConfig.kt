package com.pos.core.sync

import com.pos.core.data.PosRepository

/**
 * Per-device cloud-sync configuration, stored in the settings table.
 */
data class SyncConfig(
    val serverUrl: String,      // sync server base URL
    val deviceId: String,       // device identifier
    val outletId: String,       // current outlet, may be empty
    val deviceKey: String,      // registered device key
) {
    fun save(repo: PosRepository) {
        repo.putSetting(KEY_URL, serverUrl)
        repo.putSetting(KEY_DEVICE_ID, deviceId)
        repo.putSetting(KEY_OUTLET_ID, outletId)
        repo.putSetting(KEY_DEVICE_KEY, deviceKey)
    }

    companion object {
        const val KEY_URL = "sync.url"
        const val KEY_DEVICE_ID = "sync.device_id"
        const val KEY_OUTLET_ID = "sync.outlet_id"
        const val KEY_DEVICE_KEY = "sync.device_key"

        /** Returns null if the required identity fields aren't all configured yet. */
        fun fromSettings(repo: PosRepository): SyncConfig? {
            // Blank values count as unset, so a saved blank URL, device id or key makes this
            // return null.
            val url = repo.setting(KEY_URL)?.takeIf { it.isNotBlank() } ?: return null
            val deviceId = repo.setting(KEY_DEVICE_ID)?.takeIf { it.isNotBlank() } ?: return null
            val deviceKey = repo.setting(KEY_DEVICE_KEY)?.takeIf { it.isNotBlank() } ?: return null
            // The outlet is optional and isn't blank-checked; a missing setting becomes an empty
            // string, never null.
            return SyncConfig(url, deviceId, repo.setting(KEY_OUTLET_ID) ?: "", deviceKey)
        }
    }
}
