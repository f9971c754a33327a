package com.pos.core.printing

import java.time.LocalDate

/** Everything the Z-report prints. */
data class DayCloseSummary(
    val date: LocalDate,
    val billCount: Int,
    val netSalesPaise: Long,
    val taxPaise: Long,
    val cancelledCount: Int,
    val cancelledPaise: Long,
    val paymentTotals: Map<String, Long>,   // mode → paise
    val outletName: String = "",
    val printedAt: Long = System.currentTimeMillis(),
)
