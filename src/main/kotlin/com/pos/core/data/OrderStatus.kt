package com.pos.core.data

/** Order status. */
enum class OrderStatus { OPEN, PAID, DUE, CANCELLED }
