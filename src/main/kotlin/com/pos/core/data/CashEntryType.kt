/*
 * Distinguishes the three kinds of cash entry a record can carry.
 */
package com.pos.core.data

enum class CashEntryType { EXPENSE, WITHDRAWAL, TOPUP }
