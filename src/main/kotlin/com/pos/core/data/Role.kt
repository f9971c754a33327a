/*
 * Operator roles, ranked from least to most authority by declaration order.
 */
package com.pos.core.data

/**
 * Keep this order, because approve and maxDiscountBp compare roles with >=.
 */
enum class Role { CASHIER, MANAGER, OWNER }
