package com.pos.core.data

/** The available reports. */
enum class ReportId {
    /**
     * Declaration order fixes each ordinal and the order of entries.
     */
    SUMMARY, ITEM_SALES, CATEGORY_SALES, PAYMENT_MODES, ORDER_TYPES, HOURLY_SALES,
    DAY_WISE_SALES, TABLE_SALES, CASHIER_SALES, GST, DISCOUNTS, CANCELLED_BILLS,
    VOID_ITEMS, KOTS, TOP_ITEMS, STOCK, LOW_STOCK, PURCHASES, WASTAGE, AUDIT_LOG,
    WAITER_SALES, TIPS, CHANNEL_SALES
}
