package com.pos.core.printing

import com.pos.core.data.OutletProfile
import com.pos.core.db.Bill
import com.pos.core.db.Bill_item

/** Inputs needed to render a customer bill. */
data class BillTicket(
    val outlet: OutletProfile,
    val bill: Bill,
    val items: List<Bill_item>,
    val payments: List<Pair<String, Long>>,
    val tableName: String?,
    val duplicate: Boolean = false,
    val customerLine: String? = null,
    val customerGstin: String = "",
    val hsnCodes: List<String> = emptyList(),
)
