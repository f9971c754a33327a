package com.pos.core.data

import com.pos.core.db.Inventory_item

data class StockDayRow(
    val item: Inventory_item,
    val opening: Long,
    val inward: Long,
    val consumed: Long,
    val wastage: Long,
    val adjustment: Long,
    val closing: Long,
) {
    /**
     * Inclusive: with low_stock_milli 500, a closing of exactly 500 counts as low.
     */
    val isLow: Boolean get() = closing <= item.low_stock_milli
}
