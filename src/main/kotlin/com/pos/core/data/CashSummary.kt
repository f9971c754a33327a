package com.pos.core.data

/** The shift reconciliation block. */
data class CashSummary(
    val cashSalesPaise: Long,
    val topUpsPaise: Long,
    val expensesPaise: Long,
    val withdrawalsPaise: Long,
    /** informational; tips are not part of drawer expectation */
    val tipsInCashPaise: Long,
) { val expectedPaise: Long get() = cashSalesPaise + topUpsPaise - expensesPaise - withdrawalsPaise }
