package com.pos.core.data

/**
 * Whether value is a percent or a flat amount depends on percent.
 */
data class DiscountInput(
    val scope: DiscountScope,
    val targetId: Long?,
    /** True for a percent, false for a flat amount. */
    val percent: Boolean,
    val value: Long,
    val reason: String,
)
