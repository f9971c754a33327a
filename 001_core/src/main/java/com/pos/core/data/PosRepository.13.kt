package com.pos.core.data

import com.pos.core.db.Bill_item
import com.pos.core.db.PosQueries
import com.pos.core.domain.LineTax
import java.time.LocalDate

/**
 * POS writes. Each one runs inside a transaction and records an audit row.
 */
class PosRepository(
    private val q: PosQueries,
    private val clock: () -> Long,
) {
    private fun setComplimentaryTx(billId: Long, on: Boolean, reason: String, actor: String) {
        requireOpen(billId)
        q.setBillComplimentary(if (on) 1 else 0, billId)
        if (on) {
            // Complimentary is a 100% discount on the whole bill, with charges cleared.
            q.setBillCharges(0, 0, billId)
            // 10_000 basis points is 100%, the same scale as the per-user ceiling.
            applyDiscounts(billId, listOf(DiscountInput(DiscountScope.ALL, null, true, 10_000L, reason)), actor)
        } else {
            applyDiscounts(billId, emptyList(), actor)
        }
        audit(actor, "COMPLIMENTARY", "bill", billId, "on=$on $reason")
    }

    /** Per-user discount ceiling, in basis points. */
    private fun setUserMaxDiscountTx(userId: Long, bp: Long, actor: String) {
        require(bp in 0L..10_000L) { "max discount must be 0 to 100%" }
        q.setUserMaxDiscount(bp, userId)
        audit(actor, "USER_MAX_DISCOUNT", "app_user", userId, "bp=$bp")
    }

    /** Move an open order to another free table. */
    private fun moveTableTx(billId: Long, toTableId: Long, actor: String) {
        val bill = requireOpen(billId)
        // This also rejects moving the order to the table it is already on, because that table's
        // open bill is this one.
        check(q.openBillForTable(toTableId).executeAsOneOrNull() == null) { "that table already has an order" }
        q.moveBillTable(toTableId, billId)
        audit(actor, "MOVE_TABLE", "bill", billId, "${bill.table_id}->$toTableId")
    }

    /** Attach a photo name to an item, or clear it with null. */
    private fun setItemImageTx(menuItemId: Long, name: String?, actor: String) {
        // A null name clears the photo and skips the pattern check.
        require(name == null || ImageStore.NAME.matches(name)) { "bad photo name" }
        q.setMenuItemImage(name, clock(), menuItemId)
        audit(actor, "ITEM_IMAGE", "menu_item", menuItemId, name ?: "removed")
    }

    /** Turn open pricing on or off for a menu item. */
    private fun setOpenPriceTx(menuItemId: Long, open: Boolean, actor: String) {
        q.setOpenPrice(if (open) 1 else 0, clock(), menuItemId)
        audit(actor, "MENU_OPEN_PRICE", "menu_item", menuItemId, "open=$open")
    }

    /** Record a cash entry; an expense needs a note. */
    private fun addCashEntryTx(type: CashEntryType, amountPaise: Long, note: String, actor: String) {
        // The amount is always positive, and the type gives its direction.
        require(amountPaise > 0) { "amount must be more than zero" }
        require(type != CashEntryType.EXPENSE || note.isNotBlank()) { "write what the expense was for" }
        q.insertCashEntry(clock(), type.name, amountPaise, note.trim(), actor)
        audit(actor, "CASH_${type.name}", "cash_entry", 0, "$amountPaise ${note.trim()}")
    }

    /**
     * Close the day: record the paid bill count and total, the expected cash and
     * the counted cash. A day can be closed only once.
     */
    private fun closeDayTx(date: LocalDate, countedCashPaise: Long?, note: String, actor: String) {
        // Checking before the insert keeps one day-end row per date.
        check(q.dayEndFor(date.toString()).executeAsOneOrNull() == null) { "day $date is already closed" }
        // Only paid bills count toward the totals; open and cancelled bills are left out.
        val bills = billsForDay(date).filter { it.status == "PAID" }
        q.insertDayEnd(
            date.toString(), clock(), actor,
            bills.size.toLong(), bills.sumOf { it.total_paise },
            cashSummary(date).expectedPaise,
            countedCashPaise, note.trim(),
        )
        audit(actor, "DAY_END", "day_end", 0, "$date counted=$countedCashPaise")
    }

    /** Correct or clear a customer's GST number. Validated to the GSTIN format. */
    private fun setCustomerGstinTx(customerId: Long, gstin: String, actor: String) {
        val g = gstin.trim().uppercase()
        // An empty value clears the number. Input is trimmed and uppercased first, so lowercase
        // letters are accepted.
        require(g.isEmpty() || GSTIN.matches(g)) { "GSTIN must be 15 characters like 27ABCDE1234F1Z5" }
        q.setCustomerGstin(g, clock(), customerId)
        audit(actor, "CUSTOMER_GSTIN", "customer", customerId, g)
    }

    /**
     * Cancel an order and reverse its stock consumption. The audit row keeps who
     * cancelled it and why.
     */
    private fun cancelBillTx(billId: Long, reason: String, actor: String) {
        require(reason.isNotBlank()) { "a reason is required" }
        val bill = q.billById(billId).executeAsOne()
        // Refusing a second cancel also stops the stock from being reversed twice.
        if (bill.status == "CANCELLED") error("bill already cancelled")
        val at = clock()
        q.markBillCancelled(at, reason, actor, billId)
        q.stockEntriesForBill(billId).executeAsList()
            .filter { it.type == "CONSUMPTION" }
            .forEach {
                // Each reversal negates one consumption row, so 250 milli consumed gives a -250
                // reversal and the net for the bill becomes zero.
                q.insertStockEntry(
                    it.inventory_item_id, at, "REVERSAL", -it.qty_milli,
                    billId, "cancel bill ${bill.bill_no}",
                )
            }
        audit(actor, "CANCEL", "bill", billId, "was=${bill.status} total=${bill.total_paise} reason=$reason")
    }

    /**
     * Collect part or all of what is still due on a settled order, by a mode other
     * than due.
     */
    private fun collectDueTx(billId: Long, mode: PaymentMode, amountPaise: Long, actor: String) {
        require(mode != PaymentMode.DUE) { "collect due by cash, UPI, card or other" }
        val bill = q.billById(billId).executeAsOne()
        if (bill.status != "PAID") error("only a settled order can have due")
        val due = payments(billId).filter { it.mode == "DUE" }.sumOf { it.amount_paise }
        // If nothing is due, this range is empty and every amount is rejected.
        require(amountPaise in 1..due) { "amount must be between 1 paisa and the due $due" }
        val at = clock()
        // One row in the paying mode, and a negative due row so the due sum drops.
        q.insertPayment(billId, mode.name, amountPaise, at)
        // The negative due row lowers the summed due. For example, due 500 and a collection of 200
        // leave due rows of +500 and -200, so 300 is still due.
        q.insertPayment(billId, "DUE", -amountPaise, at)
        audit(actor, "DUE_COLLECT", "bill", billId, "${mode.name}=$amountPaise left=${due - amountPaise}")
    }

    private fun saveCustomerTx(
        phone: String,
        name: String,
        locality: String,
        note: String,
        actor: String,
    ): Long {
        val digits = normalizePhone(phone)
        require(digits.length in 7..15) { "phone must have 7 to 15 digits" }
        val now = clock()
        // The lookup uses the normalized digits, so the same phone written in different formats
        // finds one customer.
        val existing = q.customerByPhone(digits).executeAsOneOrNull()
        return if (existing != null) {
            q.updateCustomer(name.trim(), note.trim(), locality.trim(), now, existing.id)
            audit(actor, "CUSTOMER_EDIT", "customer", existing.id, name.trim())
            existing.id
        } else {
            q.insertCustomer(digits, name.trim(), note.trim(), locality.trim(), now, now)
            // This must follow the insert directly, or it returns some other row's id.
            val id = q.lastInsertRowId().executeAsOne()
            audit(actor, "CUSTOMER_ADD", "customer", id, name.trim())
            id
        }
    }

    /** Set or overwrite one customer's price for a menu item. */
    private fun setCustomerPriceTx(customerId: Long, menuItemId: Long, pricePaise: Long, actor: String) {
        // A price of zero is allowed.
        require(pricePaise >= 0) { "price cannot be negative" }
        q.setCustomerPrice(customerId, menuItemId, pricePaise)
        audit(actor, "CUSTOMER_PRICE", "customer", customerId, "item=$menuItemId price=$pricePaise")
    }

    private fun removeCustomerPriceTx(customerId: Long, menuItemId: Long, actor: String) {
        q.removeCustomerPrice(customerId, menuItemId)
        audit(actor, "CUSTOMER_PRICE_REMOVE", "customer", customerId, "item=$menuItemId")
    }

    /**
     * Settle everything a customer owes, bill by bill. Returns the total collected.
     */
    private fun collectAllDueTx(customerId: Long, mode: PaymentMode, actor: String): Long {
        var total = 0L
        // The widest time range, so every bill the customer has is checked.
        q.customerBillsBetween(customerId, 0, Long.MAX_VALUE).executeAsList().forEach { bill ->
            val due = payments(bill.id).filter { it.mode == "DUE" }.sumOf { it.amount_paise }
            if (due > 0) {
                // The whole due of each bill is collected, so each bill with a positive due ends
                // at zero.
                collectDue(bill.id, mode, due, actor)
                total += due
            }
        }
        return total
    }

    companion object {
        /**
         * The pattern allows 15 characters: 2 digits, 5 letters, 4 digits, a letter, 1-9 or a
         * letter, a literal Z, and a digit or letter.
         */
        private val GSTIN = Regex("^[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]$")

        /** Pre-tax total of the lines a discount applies to. */
        private fun previewDiscountBase(
            lines: List<Bill_item>,
            categoryOf: Map<Long, Long>,
            taxes: List<LineTax>,
            input: DiscountInput,
        ): Long =
            lines.indices.filter { i ->
                when (input.scope) {
                    DiscountScope.ALL -> true
                    // categoryOf is keyed by the bill line id, not the menu item id.
                    DiscountScope.CATEGORY -> categoryOf[lines[i].id] == input.targetId
                    DiscountScope.ITEM -> lines[i].menu_item_id == input.targetId
                }
            }.sumOf { taxes[it].preTaxPaise }
    }
}
