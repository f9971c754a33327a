package com.pos.core.data

/** Payment modes that can be used for a receipt. */
val RECEIPT_MODES = listOf(PaymentMode.CASH, PaymentMode.UPI, PaymentMode.CARD, PaymentMode.OTHER)
/**
 * Maps true to 1 and false to 0, so flags can be summed as counts.
 */
private fun Boolean.toLong() = if (this) 1L else 0L
