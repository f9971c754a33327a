package com.pos.core.data

/**
 * The column keys a report table can use.
 * A `when` over these keys with no `else` stops compiling when a key is added.
 */
enum class ColumnKey { METRIC, VALUE, ITEM, CATEGORY, QTY, AMOUNT, BILLS, MODE, ORDER_TYPE,
    HOUR, DATE, TABLE, USER, TAX_RATE, TAXABLE, CGST, SGST, TAX, BILL_NO, TIME, REASON, KOT_NO,
    UNIT, OPENING, INWARD, CONSUMED, WASTAGE, ADJUSTMENT, CLOSING, LOW_LEVEL, NOTE,
    ACTION, DETAIL, DISCOUNT, TOTAL, STATUS, WAITER, COVERS, COMMISSION, NET,
    PRICE, COST, FOOD_COST, VENDOR, PURCHASED, PAID, DUE, HSN, CUSTOMER, GSTIN }
