package com.pos.core.data

/** How GST is computed on the bill. */
enum class GstMode {
    /** Each item taxed at its own rate, added on top. */
    PER_ITEM,

    /** Items taxed at their own rate, but the shown amounts already include tax. */
    INCLUSIVE,

    /** No tax. */
    NONE,
}
