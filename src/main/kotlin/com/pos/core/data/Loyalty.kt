/*
 * Loyalty settings; the scheme counts as on only when both values are positive.
 */
package com.pos.core.data

data class Loyalty(val earnPer100: Long, val pointPaise: Long) {
    val on get() = earnPer100 > 0 && pointPaise > 0
}
