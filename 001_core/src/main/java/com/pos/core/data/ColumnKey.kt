package com.pos.core.data

/** The field a column reads. */
enum class ColumnKey {
    /**
     * Declaration order sets each key's ordinal, so reordering changes how keys compare.
     */
    METRIC, VALUE, ITEM, CATEGORY, QTY, AMOUNT, BILLS,
    MODE, ORDER_TYPE, HOUR, DATE, TABLE, USER,
    TAX_RATE, TAXABLE, CGST, SGST, TAX, BILL_NO, TIME,
    REASON, KOT_NO, UNIT, OPENING, INWARD, CONSUMED, WASTAGE,
    ADJUSTMENT, CLOSING, LOW_LEVEL, NOTE, ACTION, DETAIL,
    DISCOUNT, TOTAL, STATUS, WAITER, COVERS, COMMISSION, NET
}
