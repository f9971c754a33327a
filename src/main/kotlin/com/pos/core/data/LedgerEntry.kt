package com.pos.core.data

/** One row of a customer's running ledger, with the balance after it. */
data class LedgerEntry(
    val at: Long,
    val kind: LedgerKind,
    /** Numbers of the bills this row touches. */
    val billNos: List<Long>,
    val mode: PaymentMode?,
    val debitPaise: Long,
    val creditPaise: Long,
    val balancePaise: Long, // running balance AFTER this row
    val advanceKeptPaise: Long = 0L,
    val note: String = "",
)
