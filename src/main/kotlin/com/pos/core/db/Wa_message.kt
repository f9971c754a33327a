/*
 * Holds one message row; campaign_id, customer_id and sent_at may be null, other fields may not.
 */
package com.pos.core.db

data class Wa_message(
    val id: Long,
    val kind: String,
    val campaign_id: Long?,
    val customer_id: Long?,
    val phone: String,
    val body: String,
    val status: String,
    val tries: Long,
    val error: String,
    val dedupe_key: String,
    val created_at: Long,
    val sent_at: Long?,
)
