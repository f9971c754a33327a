package com.pos.core.data

import com.pos.core.db.Customer
import com.pos.core.db.CustomersWithDue
import com.pos.core.db.PosQueries
import java.time.LocalDate

class PosRepository {
    private val q: PosQueries

    // ---- Customers ----

    fun ledger(customerId: Long): List<LedgerEntry> {
        val pays = q.paymentsForCustomer(customerId).executeAsList()
        // The range 0 to Long.MAX_VALUE fetches every bill, so any bill id can be resolved to its
        // number. Unknown ids simply give no reference.
        val refs = q.customerBillsBetween(customerId, 0, Long.MAX_VALUE).executeAsList()
            .associate { it.id to it.bill_no }
        val raw = mutableListOf<LedgerEntry>()
        // Udhaar raised at a sale: positive DUE payments.
        pays.filter { it.mode == "DUE" && it.amount_paise > 0 }.forEach { p ->
            raw.add(LedgerEntry(p.created_at, LedgerKind.UDHAAR, listOfNotNull(refs[p.bill_id]),
                mode = null, debitPaise = p.amount_paise, creditPaise = 0, balancePaise = 0,
            ))
        }
        // Advance applied at a sale — payment-neutral: shown for visibility, has no debit/credit.
        // The applied amount is carried in the note.
        pays.filter { it.mode == "ADVANCE" }.forEach { p ->
            raw.add(LedgerEntry(p.created_at, LedgerKind.ADVANCE_USED, listOfNotNull(refs[p.bill_id]),
                mode = PaymentMode.ADVANCE, debitPaise = 0, creditPaise = 0, balancePaise = 0,
                note = p.amount_paise.toString(),
            ))
        }
        // Negative DUE entries without a receipt (and not an advance use) are collections credited
        // against the udhaar; their mode comes from the matching non-DUE payment of the same sale.
        pays.filter {
            // Receipt-linked DUE reversals are left out because the receipt's RECEIVED line
            // already credits that amount; counting both would credit it twice.
            it.mode == "DUE" && it.amount_paise < 0 && it.receipt_id == null && !isAdvanceUse(it, pays)
        }.forEach { p ->
            val linkedMode = pays.firstOrNull {
                // The collection's mode is taken from a non-DUE payment on the same bill with the
                // identical timestamp. If there is none, the mode is null.
                it.bill_id == p.bill_id && it.created_at == p.created_at && it.mode != "DUE"
            }?.mode
            raw.add(
                LedgerEntry(
                    p.created_at, LedgerKind.COLLECTED, listOfNotNull(refs[p.bill_id]),
                    mode = linkedMode?.let(PaymentMode::valueOf), debitPaise = 0, creditPaise = -p.amount_paise,
                    balancePaise = 0,
                )
            )
        }
        // Receipts, each listing the bill numbers covered by its non-DUE allocations.
        val allocsByReceipt = pays.filter { it.receipt_id != null && it.mode != "DUE" }.groupBy { it.receipt_id }
        q.receiptsForCustomer(customerId).executeAsList().forEach { r ->
            val allocs = allocsByReceipt[r.id].orEmpty()
            val orderRefs = allocs.mapNotNull { refs[it.bill_id] }
            // PaymentMode.valueOf throws on a stored mode string that isn't an enum name.
            raw.add(LedgerEntry(r.created_at, LedgerKind.RECEIVED, orderRefs, mode = PaymentMode.valueOf(r.mode),
                debitPaise = 0, creditPaise = r.amount_paise, balancePaise = 0,
                advanceDeltaPaise = r.advance_paise, note = r.note,
            ))
        }
        // Chronological, then non-advance effects, then advance-usage lines.
        val order = mapOf(LedgerKind.UDHAAR to 0, LedgerKind.RECEIVED to 1, LedgerKind.COLLECTED to 1, LedgerKind.ADVANCE_USED to 2)
        var running = 0L
        // Sorting by time and then kind puts a same-instant udhaar before its collection, so the
        // balance never dips below zero in between. Advance-use lines have zero debit and credit
        // and leave the balance unchanged. Example: udhaar 50000 then receipt 20000 gives balances
        // 50000 and 30000.
        return raw.sortedWith(compareBy({ it.createdAt }, { order[it.kind] })).map { e ->
            running += e.debitPaise - e.creditPaise
            e.copy(balancePaise = running)
        }
    }

    fun customersWithDue(): List<CustomersWithDue> = q.customersWithDue().executeAsList()

    /** Customers whose udhaar follow-up date has arrived, most-overdue first. */
    fun paymentReminders(today: LocalDate = today()): List<PaymentReminder> =
        q.customersWithDue().executeAsList()
            .mapNotNull { row ->
                val d = row.promise_date?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return@mapNotNull null
                // A promise dated today still counts as due.
                if (d.isAfter(today)) return@mapNotNull null
                // executeAsOne throws if the customer row is missing.
                PaymentReminder(q.customerById(row.id).executeAsOne(), row.due, d)
            }
            .sortedBy { it.promiseDate }

    /** Customers whose birthday or anniversary falls on the given day. */
    fun customerDays(today: LocalDate = today()): List<Pair<Customer, CustomerDay>> =
        q.customersWithDates().executeAsList().flatMap { c ->
            listOfNotNull(
                c.takeIf { customerDayHits(today, it.birth_date) }?.let { it to CustomerDay.BIRTHDAY },
                c.takeIf { customerDayHits(today, it.anniversary) }?.let { it to CustomerDay.ANNIVERSARY },
            )
        }

    // ---- Advances ----

    /** The day's advance intake, split by the mode it came in on. */
    fun advanceReceivedOn(date: LocalDate): Map<PaymentMode, Long> =
        dayRange(date).let { r -> q.receiptsBetween(r.first, r.last + 1).executeAsList() }
            .filter { it.advance_paise > 0 }
            .groupBy { PaymentMode.valueOf(it.mode) }
            .mapValues { (_, rs) -> rs.sumOf { it.advance_paise } }

}

// True when the stored date falls on today's month and day.
private fun customerDayHits(today: LocalDate, text: String?): Boolean {
    val date = text?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return false
    // A 29 February date matches only in leap years.
    return date.monthValue == today.monthValue && date.dayOfMonth == today.dayOfMonth
}
