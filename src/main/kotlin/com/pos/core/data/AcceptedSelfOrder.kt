package com.pos.core.data

/**
 * A self-order accepted into bill [billId]. Items with no local mapping are
 * named in [skipped].
 */
data class AcceptedSelfOrder(val billId: Long, val skipped: List<String>)
