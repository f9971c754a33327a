package com.pos.core.data

import com.pos.core.db.Customer
import java.time.LocalDate

/** A customer's due amount and the date they promised to pay it. */
data class PaymentReminder(val customer: Customer, val duePaise: Long, val promiseDate: LocalDate)
