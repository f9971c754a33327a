/*
 * Pairs each paper width option with its chars value: 32 for MM58, 48 for MM80.
 */
package com.pos.core.printing

enum class PaperWidth(val chars: Int) {
    MM58(32),
    MM80(48),
}
