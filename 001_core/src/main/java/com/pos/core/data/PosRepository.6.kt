package com.pos.core.data

import com.pos.core.db.Payment
import com.pos.core.db.PosDatabase
import com.pos.core.db.PosQueries
import java.time.LocalDate

class PosRepository(
    private val db: PosDatabase,
    private val clock: () -> Long
) {
    private val q: PosQueries = db.posQueries

    /** KOT tickets not yet marked ready. */
    fun pendingKots(): List<KotCard> {
        // Table names are loaded once for all tickets. A table id missing from the map gives a
        // null name.
        val tables = allTables().associate { it.id to it.name }
        return q.pendingKots(dayRange(today()).first).executeAsList().map { k ->
            KotCard(
                k.id, k.kot_no, k.created_at, k.bill_id, k.bill_no, k.order_type,
                k.table_id?.let { tables[it] },
                k.order_note, k.created_by, q.itemsForKot(k.id).executeAsList(),
                k.aggregator_order_id
            )
        }
    }

    fun markKotReady(kotId: Long, actor: String) =
        db.transaction {
            // The status change and its audit row commit together.
            q.markKotReady(clock(), kotId)
            audit(actor, "KOT_READY", "kot", kotId, "")
        }

    /** Edit/clear a cart line's kitchen instruction. */
    fun setItemNote(billItemId: Long, note: String, actor: String) = db.transaction {
        q.setDraftItemNote(note.trim(), billItemId)
        audit(actor, "ITEM_NOTE", "bill_item", billItemId, note.trim().ifEmpty { "<cleared>" })
    }

    // ---- Waiter (service attribution) ----
    fun waiters() = q.activeWaiters().executeAsList()
    fun allWaiters() = q.allWaiters().executeAsList()
    fun addWaiter(name: String, phone: String, actor: String, note: String = ""): Long =
        db.transactionWithResult {
            val nm = name.trim()
            // A blank name throws here, and the transaction rolls back before any insert.
            require(nm.isNotEmpty()) { "Name required" }
            q.insertWaiter(nm, phone.trim(), note.trim(), clock())
            // This runs in the same transaction right after the insert, so the id belongs to this
            // waiter.
            val id = q.lastWaiterId().executeAsOne()
            audit(actor, "WAITER_ADD", "waiter", id, nm)
            id
        }

    fun updateWaiter(
        id: Long, name: String, phone: String, active: Boolean, actor: String, note: String = ""
    ) = db.transaction {
        val nm = name.trim()
        require(nm.isNotEmpty()) { "Name required" }
        q.updateWaiter(nm, phone.trim(), note.trim(), if (active) 1L else 0L, id)
        audit(actor, if (active) "WAITER_ACTIVE" else "WAITER_INACTIVE", "waiter", id, nm)
    }

    /** Cover count for a running bill. */
    fun setCovers(billId: Long, covers: Long, actor: String) = db.transaction {
        q.setCovers(covers, clock(), billId)
        audit(actor, "COVERS", "bill", billId, "covers=$covers")
    }

    /** Edit the bill note. */
    fun setNote(billId: Long, note: String, actor: String) = db.transaction {
        q.setNote(note.trim(), clock(), billId)
        audit(actor, "NOTE", "bill", billId, note.trim().ifEmpty { "<cleared>" })
    }

    /** Attribute a bill to a waiter (null = unassigned). */
    fun setWaiter(billId: Long, waiterId: Long?, actor: String) = db.transaction {
        q.setBillWaiter(waiterId, clock(), billId)
        audit(actor, "WAITER_SET", "bill", billId, "waiter=${waiterId?.toString() ?: "none"}")
    }

    // ---- Due / udhaar ----
    /** Prepaid balance for a customer: sum(ADVANCE recv) − sum(ADVANCE used). */
    fun advanceBalance(customerId: Long): Long =
        q.advanceReceived(customerId).executeAsOne() - q.advanceUsed(customerId).executeAsOne()

    /** Per-bill outstanding for one customer (oldest first). */
    private fun dueRows(customerId: Long): List<OrderRow> {
        val phone = q.customerById(customerId).executeAsOne().phone
        // The result is filtered to this customer_id, to PAID status and to a positive due amount,
        // then ordered oldest first.
        return orders(today(), today(), phone, Long.MAX_VALUE)
            .filter { it.order.customer_id == customerId && it.order.status == "PAID" && it.duePaise > 0 }
            .sortedBy { it.order.created_at }
    }

    fun customerAccount(customerId: Long): CustomerAccount {
        val c = q.customerById(customerId).executeAsOne()
        val pays = q.paymentsForCustomer(customerId).executeAsList()
        // udhaar sums only positive DUE rows, while due nets all of them. For example, DUE +1000
        // and -400 give udhaar 1000 and due 600.
        val udhaar = pays.filter { it.mode == "DUE" && it.amount_paise > 0 }.sumOf { it.amount_paise }
        val due = pays.filter { it.mode == "DUE" }.sumOf { it.amount_paise }
        val receipts = q.receiptsForCustomer(customerId).executeAsList()
        // Negative DUE rows with no receipt count as cash collected, except the DUE half of an
        // advance pair, which prepaid money funded.
        val collectedLoose = pays.filter {
            it.mode == "DUE" && it.amount_paise < 0 && it.receipt_id == null && !isAdvanceUse(it, pays)
        }.sumOf { -it.amount_paise }
        // Collected = receipts plus loose DUE collections (advance-funded ones excluded).
        val collected = receipts.sumOf { it.amount_paise } + collectedLoose
        return CustomerAccount(
            c, udhaar, collected, due, advanceBalance(customerId),
            dueRows(customerId),
            c.promise_date?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
            c.promise_note,
        )
    }

    /** The negative half of an advance-funded part-payment (paired with an ADVANCE row at the same instant). */
    private fun isAdvanceUse(p: Payment, all: List<Payment>) = all.any {
        it.bill_id == p.bill_id && it.created_at == p.created_at && it.mode == "ADVANCE"
    }

    fun receivePayment(
        customerId: Long, amountPaise: Long, mode: PaymentMode, actor: String,
        billIds: List<Long>? = null,
        note: String = "", promiseDate: LocalDate? = null, promiseNote: String = "",
    ): ReceiptResult = db.transactionWithResult {
        // The current transaction is passed so the helper's writes commit or roll back with it.
        val rc = receivePaymentTransaction(
            mode, amountPaise, this@PosRepository, customerId, note, actor,
            promiseDate, promiseNote, billIds, this
        )
        rc
    }

    /** Remember when a customer who can't settle today plans to pay (null clears). */
    fun setPromise(customerId: Long, date: LocalDate?, note: String, actor: String) =
        db.transaction { setPromiseTransaction(this@PosRepository, date, note, customerId, actor, this) }

    private fun useAdvance(customerId: Long, billId: Long, duePaise: Long, actor: String) {
        // Capped at the lesser of balance and due, e.g. balance 500 and due 300 uses 300. A zero
        // or negative result writes nothing.
        val use = minOf(advanceBalance(customerId), duePaise)
        if (use <= 0) return
        // One timestamp is shared by both rows because isAdvanceUse pairs them by bill_id and
        // equal created_at; separate clock() calls could split the pair.
        val now = clock()
        q.insertPayment(billId, "ADVANCE", use, now)
        q.insertPayment(billId, "DUE", -use, now)
        audit(actor, "ADVANCE_USE", "bill", billId, "advance=$use")
    }

}
