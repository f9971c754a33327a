package com.pos.core.data

import com.pos.core.db.PosQueries
import java.time.LocalDate

class PosRepository(
    private val clock: () -> Long,
    private val q: PosQueries,
) {

    private fun addWaiterTransaction(name: String, phone: String, note: String, actor: String): Long = q.transactionWithResult {
        require(name.isNotBlank()) { "waiter name is required" }
        // Only digits are kept from the phone, so "+1 (555) 010" is stored as "1555010".
        q.insertWaiter(name = name.trim(), phone = phone.filter { it.isDigit() }, note = note.trim().take(200))
        // This is read inside the same transaction right after the insert, so it is the new
        // waiter's id.
        val id = q.lastInsertRowId().executeAsOne()
        audit(actor, "WAITER_ADD", "waiter", id, name.trim()); id
    }

    private fun updateWaiterTransaction(id: Long, name: String, phone: String, active: Boolean, note: String, actor: String) = q.transaction {
        require(name.isNotBlank()) { "waiter name is required" }
        q.updateWaiter(
            name = name.trim(), phone = phone.filter { it.isDigit() },
            active = active.toLong(), note = note.trim().take(200), id = id,
        )
        audit(actor, "WAITER_EDIT", "waiter", id, "$name active=$active")
    }

    private fun setCoversTransaction(billId: Long, guests: Long, actor: String) = q.transaction {
        // Zero guests is allowed.
        require(guests in 0..999) { "guests must be 0 to 999" }
        q.setBillCovers(guests, billId)
        audit(actor, "COVERS", "bill", billId, "covers=$guests")
    }

    private fun setNoteTransaction(billId: Long, note: String, actor: String) = q.transaction {
        val trimmed = note.trim().take(200)
        q.setBillNote(trimmed, billId)
        audit(actor, "NOTE", "bill", billId, trimmed)
    }

    private fun setWaiterTransaction(billId: Long, waiterId: Long?, actor: String) = q.transaction {
        // A null waiterId clears the bill's waiter.
        q.setBillWaiter(waiterId, billId)
        audit(actor, "WAITER_SET", "bill", billId, "waiter=$waiterId")
    }

    /**
     * Receive money from a customer.
     * @param billIds the cashier may pass the bills for THIS visit first — those are
     *   settled first, the rest of the due follows oldest-first.
     * @param promiseDate an optional pay-by promise; only applied when money is still
     *   owed after this payment.
     */
    private fun receivePaymentTransaction(
        customerId: Long,
        mode: PaymentMode,
        amountPaise: Long,
        billIds: List<Long>,
        promiseDate: LocalDate?,
        promiseNote: String,
        note: String,
        actor: String,
    ): ReceiptResult = q.transactionWithResult {
        // A bad mode or amount throws before any write, and the transaction rolls back.
        require(mode in RECEIPT_MODES) { "receive by cash, UPI, card or other" }
        require(amountPaise > 0) { "amount must be more than zero" }
        // Picked bills first; the stable sort keeps the rest in their due order.
        val dueOrders = dueRows(customerId).sortedBy { it.order.id !in billIds }
        var remaining = amountPaise
        val allocations = mutableListOf<Triple<Long, Long, Long>>()   // orderId, billNo, paise
        for (row in dueOrders) {
            if (remaining <= 0) break
            // Each bill takes at most its own due. For example, 500 paise against dues of 300 and
            // 400 allocates 300, then 200.
            val take = minOf(remaining, row.duePaise)
            allocations += Triple(row.order.id, row.order.bill_no, take)
            remaining -= take
        }
        val now = clock()
        // Money left after every due is covered is kept as advance. For example, 1000 paise
        // against dues of 300 and 400 leaves 300 as advance.
        val advance = remaining
        q.insertReceipt(customerId, amountPaise, mode.name, advance, note.trim().take(200), now, actor)
        val receiptId = q.lastInsertRowId().executeAsOne()
        // Each allocation gets a tender credit and an equal DUE debit on its bill.
        allocations.forEach { (orderId, _, paise) ->
            q.insertPaymentForReceipt(orderId, mode.name, paise, now, receiptId)
            q.insertPaymentForReceipt(orderId, "DUE", -paise, now, receiptId)
        }
        // This is read inside the same transaction after the payment rows are inserted, so it
        // already includes this payment.
        val dueAfter = q.customerDue(customerId).executeAsOne()
        // A promise is cleared once nothing is owed; otherwise record what they promised.
        if (dueAfter <= 0) q.setPromise(null, "", now, customerId)
        else if (promiseDate != null) q.setPromise(
            promiseDate.toString(), promiseNote.trim().take(200), now, customerId,
        )
        audit(
            actor, "RECEIPT", "customer", customerId,
            "${mode.name}=$amountPaise orders=${allocations.joinToString { "#${it.second}:${it.third}" }} advance=$advance promise=$promiseDate",
        )
        ReceiptResult(receiptId, allocations.map { it.second to it.third }, advance, dueAfter)
    }

    private fun setPromiseTransaction(customerId: Long, date: LocalDate?, note: String, actor: String) = q.transaction {
        // A null date clears the promise date. The note is still stored.
        q.setPromise(date?.toString(), note.trim().take(200), clock(), customerId)
        audit(actor, "PROMISE", "customer", customerId, "date=$date $note")
    }

    private fun LedgerEntry.ledgerAtKey(): Long = at

    /**
     * Kinds missing from the map give null.
     */
    private fun LedgerEntry.ledgerKindKey(order: Map<String, Int>): Int? = order[kind]

    /** Does this ISO date fall on today's month and day, ignoring the year? */
    private fun customerDaysHits(today: LocalDate, text: String?): Boolean =
        text?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?.let { it.month == today.month && it.dayOfMonth == today.dayOfMonth }
            ?: false

    private fun saveSelfOrdersTransaction(orders: List<SelfOrderIn>): Int = q.transactionWithResult {
        // The table ids are read once per batch, not once per order.
        val availableTables = q.allTables().executeAsList().map { it.id }.toSet()
        var saved = 0
        for (order in orders) {
            // A remote id that is already stored is skipped, so resending a batch adds no
            // duplicates. The returned count covers only new orders.
            if (q.selfOrderById(order.remoteId).executeAsOneOrNull() != null) continue
            // a table that no longer exists is dropped, leaving the order free-standing
            q.insertSelfOrder(
                order.remoteId, order.tableId?.takeIf { it in availableTables }, order.tableName,
                order.customerName.take(80), order.phone.take(15), order.carNumber.take(20), order.carColour.take(30),
                order.spot.take(120), order.note.take(200), order.totalPaise, order.createdAt,
            )
            // Add-on ids are stored as one comma-joined string.
            order.lines.forEach { l ->
                q.insertSelfOrderLine(
                    order.remoteId, l.menuItemId, l.variantId, l.addonIds.joinToString(","),
                    l.qty, l.name, l.unitPaise,
                )
            }
            saved++
        }
        saved
    }
}
