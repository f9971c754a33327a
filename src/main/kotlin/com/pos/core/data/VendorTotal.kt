/*
 * Pairs a vendor with its purchase and payment totals in paise and derives what remains due.
 */
package com.pos.core.data

import com.pos.core.db.Vendor

/** One vendor's purchase/payment totals. */
data class VendorTotal(val vendor: Vendor, val purchasedPaise: Long, val paidPaise: Long) {
    /**
     * Recomputed on each read and goes negative on overpayment, e.g. 500 purchased and 700 paid
     * gives -200.
     */
    val duePaise: Long get() = purchasedPaise - paidPaise
}
