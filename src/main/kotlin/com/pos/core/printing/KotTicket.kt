package com.pos.core.printing

/**
 * Everything the Kitchen Order Ticket printer needs for one round.
 */
data class KotTicket(
    val kotNo: Long?,
    val billNo: Long,
    val orderType: String,
    val tableName: String?,
    val at: Long,
    val lines: List<KotLine>,
    val void: Boolean = false,
    val note: String = "",
    val covers: Long = 0,
    val waiter: String? = null,
    val aggregatorOrderId: String = "",
)
