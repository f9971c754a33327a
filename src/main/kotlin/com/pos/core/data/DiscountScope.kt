package com.pos.core.data

/** Where a bill discount applies — the whole bill, one category, or one product. */
enum class DiscountScope { ALL, CATEGORY, ITEM }
