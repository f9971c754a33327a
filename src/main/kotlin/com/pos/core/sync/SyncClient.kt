/*
 * Holds the names of the settings that track how far sync has pushed and pulled, and turns a
 * string into a quoted JSON literal.
 */
package com.pos.core.sync

/** What the sync layer shares with the cloud account: its JSON quoting and its progress settings. */
object SyncClient {
    /** Settings that hold how far this device has pushed and pulled; blanked when the device key changes. */
    val COUNTER_SETTINGS = listOf("sync.last_pushed_id", "sync.last_pulled_at")

    /** [v] as a JSON string literal, quotes and control characters escaped. */
    fun jsonString(v: String): String = buildString {
        append('"')
        for (ch in v) when {
            ch == '"' -> append("\\\"")
            ch == '\\' -> append("\\\\")
            ch == '\n' -> append("\\n")
            ch == '\r' -> append("\\r")
            ch == '\t' -> append("\\t")
            ch < ' ' -> append("\\u%04x".format(ch.code))
            else -> append(ch)
        }
        append('"')
    }
}
