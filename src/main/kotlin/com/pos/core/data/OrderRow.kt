package com.pos.core.data

import com.pos.core.db.Orders
import com.pos.core.db.Payment

/** An order with its payment splits. */
data class OrderRow(val order: Orders, val payments: List<Payment>) {
    /**
     * CANCELLED and OPEN are checked first, so they win even when DUE splits remain.
     */
    val status: OrderStatus get() = when {
        order.status == "CANCELLED" -> OrderStatus.CANCELLED
        order.status == "OPEN" -> OrderStatus.OPEN
        // Any other stored status becomes DUE or PAID by the DUE-split total.
        duePaise > 0 -> OrderStatus.DUE
        else -> OrderStatus.PAID
    }
    /** Money still owed: the sum of DUE splits. */
    val duePaise: Long get() = payments.filter { it.mode == "DUE" }.sumOf { it.amount_paise }
    /**
     * True even when every DUE split is zero, whereas duePaise would then be 0.
     */
    val hadDue: Boolean get() = payments.any { it.mode == "DUE" }
    /** What actually came in, by mode (DUE splits excluded). */
    val paidByMode: Map<PaymentMode, Long> get() = payments
        .filter { it.mode != "DUE" }
        .groupBy { PaymentMode.valueOf(it.mode) }
        .mapValues { (_, v) -> v.sumOf { it.amount_paise } }
}
