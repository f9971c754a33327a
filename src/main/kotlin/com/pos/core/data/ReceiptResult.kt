package com.pos.core.data

/** Outcome of a receipt: the amounts paid, the advance and the due left. */
data class ReceiptResult(
    val receiptId: Long,
    val paid: List<Pair<Long, Long>>,
    val advancePaise: Long,
    val duePaise: Long,
)
