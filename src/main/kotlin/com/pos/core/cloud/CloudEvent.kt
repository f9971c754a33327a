package com.pos.core.cloud

/**
 * One named cloud event with the time it happened ([at]) and its string [params].
 */
internal data class CloudEvent(
    val name: String,
    val at: Long,
    val params: Map<String, String> = emptyMap(),
)
