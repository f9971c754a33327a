package com.pos.core.data

/** Payment modes accepted at the counter. */
enum class PaymentMode { CASH, UPI, CARD, OTHER, DUE, ONLINE, ADVANCE }
