package com.pos.core.printing

import com.pos.core.data.OutletProfile
import com.pos.core.db.Bill
import com.pos.core.db.Bill_item

/** Everything needed to print a bill. */
data class BillTicket(
    val outlet: OutletProfile,
    val bill: Bill,
    val items: List<Bill_item>,
    val payments: List<Pair<String, Long>>,   // mode → paise
    val tableName: String?,
    val duplicate: Boolean = false,
    /** Customer description when a customer is attached; null otherwise. */
    val customerLine: String? = null,
    /** Buyer's GSTIN; blank when there is none. */
    val customerGstin: String = "",
    val hsnCodes: List<String> = emptyList(),
)
