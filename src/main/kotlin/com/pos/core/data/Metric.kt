/*
 * Names the sales figures, such as bill counts, tax and tips.
 */
package com.pos.core.data

enum class Metric {
    BILLS, GROSS_SALES, DISCOUNT, TAXABLE, TAX,
    ROUND_OFF, NET_SALES, AVG_BILL, CANCELLED_BILLS, CANCELLED_AMOUNT,
    GUESTS, CHARGES, TIPS, WAIVED, COMPLIMENTARY,
}
