/*
 * Declares the seven fixed kinds a stock entry can be tagged with.
 */
package com.pos.core.data

enum class StockEntryType {
    OPENING,
    PURCHASE,
    CONSUMPTION,
    REVERSAL,
    WASTAGE,
    ADJUSTMENT,
    COUNT
}
