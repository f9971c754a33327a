package com.pos.core.data

/** One open self-order as the inbox shows it. */
data class SelfOrderCard(
    val id: String,
    val shortId: String,
    val name: String,
    val phone: String,
    val spot: String,
    val areaLabel: String,
    val placedAt: Long,
    val lines: List<SelfOrderLineDraft>,
)
