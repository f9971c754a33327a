package com.pos.core.cloud

/**
 * Per-table dine-in links for one outlet, built from the outlet's QR key and
 * the tokens of its tables.
 */
data class QrLinks(
    /** e.g. https://pos.example.com — no trailing slash. */
    val siteUrl: String,
    val qrKey: String,
    /** localTableId -> opaque token */
    val tokens: Map<Long, String>,
) {
    /** The link the customer lands on, or null if that table has no token. */
    fun url(tableId: Long): String? {
        val token = tokens[tableId] ?: return null
        return "$siteUrl/order/?o=$qrKey&t=$token"
    }

    /** "table_id:token,table_id:token" */
    fun tokensText(): String = tokens.entries.joinToString(",") { "${it.key}:${it.value}" }

    companion object {
        const val OPEN_TABLE: Long = 0

        /** Reads the [tokensText] format back; malformed entries are dropped. */
        fun parseTokens(text: String): Map<Long, String> {
            // Empty text gives an empty map, because its single empty part is dropped.
            return text.split(',')
                .mapNotNull { part ->
                    val fields = part.split(':')
                    // Each entry needs exactly one ':', so a token containing ':' drops its entry.
                    // A repeated id keeps its last token.
                    if (fields.size != 2) null else fields[0].toLongOrNull()?.let { it to fields[1] }
                }
                .toMap()
        }
    }
}
