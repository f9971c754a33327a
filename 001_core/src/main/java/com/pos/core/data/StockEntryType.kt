package com.pos.core.data

/**
 * The kinds of entry a stock movement can be recorded as.
 */
enum class StockEntryType { OPENING, PURCHASE, CONSUMPTION, REVERSAL, WASTAGE, ADJUSTMENT }
