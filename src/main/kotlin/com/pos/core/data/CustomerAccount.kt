package com.pos.core.data

import com.pos.core.db.Customer
import java.time.LocalDate

/**
 * One customer's udhaar account: the balances, the open orders behind them,
 * and the payment promise on record.
 */
data class CustomerAccount(
    val customer: Customer,
    val udhaarPaise: Long,          // credit sold to them
    val receivedPaise: Long,        // udhaar payments collected
    val duePaise: Long,             // outstanding now
    val advancePaise: Long,         // paid in advance
    val dueOrders: List<OrderRow>,  // orders still carrying a balance
    val promiseDate: LocalDate?,    // promised payment date, if any
    val promiseNote: String
)
