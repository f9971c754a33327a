package com.pos.core.data

import com.pos.core.db.Inventory_item

/** One ingredient row of a day's stock movements. */
data class StockDayRow(
    val item: Inventory_item,
    val opening: Long,
    val inward: Long,
    val consumed: Long,
    val wastage: Long,
    val adjustment: Long,
    val closing: Long,
    val countDiff: Long = 0,
) {
    /**
     * Equal to the threshold already counts as low, not just below.
     */
    val isLow: Boolean get() = closing <= item.low_stock_milli
}
