package com.pos.core.data

import com.pos.core.db.Audit_log
import com.pos.core.db.Customer
import com.pos.core.db.CustomerPrices
import com.pos.core.db.PosDatabase
import java.time.LocalDate

class PosRepository(private val db: PosDatabase) {
    private val q = db.posQueries

    fun auditTrail(entity: String, entityId: Long): List<Audit_log> =
        q.auditForEntity(entity, entityId).executeAsList()

    fun collectDue(billId: Long, mode: PaymentMode, amountPaise: Long, actor: String) {
        db.transaction {
            // Validation runs inside the transaction, so a failed check throws before any row is
            // written and nothing is committed.
            require(mode != PaymentMode.DUE) { "a due settlement needs a real payment method" }
            val bill = q.billById(billId).executeAsOneOrNull()
                ?: throw NotFoundException("bill $billId")
            val customerId = bill.customer_id
                ?: throw PosError(Validation, "this bill has no customer on it")
            require(amountPaise > 0) { "amount must be positive" }
            // The database clock supplies one timestamp, so every settlement and the audit row in
            // this transaction share the same time.
            val nowMs = q.nowMs().executeAsOne()
            q.settleDueAgainstBill(
                amountPaise = amountPaise, mode = mode.db, receivedAt = nowMs,
                customerId = customerId, billId = billId,
            )
            // Spill to the customer's other unsettled due bills.
            var left = amountPaise
            for (open in q.dueBillsForCustomer(customerId).executeAsList()) {
                if (left <= 0) break
                // The bill settled above is skipped so it is not settled twice in this loop.
                if (open.id == billId) continue
                // Rows with a null due amount are passed over rather than treated as zero.
                val due = open.due_paise ?: continue
                if (due <= 0) continue
                // Example: with left = 500 and due = 300, take is 300 and left becomes 200 for the
                // next bill.
                val take = minOf(left, due)
                q.settleDueAgainstBill(
                    amountPaise = take, mode = mode.db, receivedAt = nowMs,
                    customerId = customerId, billId = open.id,
                )
                left -= take
            }
            // One audit row is written for the whole collection, keyed on the bill the payment was
            // taken at.
            q.insertAudit(
                entity = "bill", entityId = billId, action = "due-collected",
                reason = "${mode.db} ${amountPaise}p", actor = actor, ts = nowMs,
            )
        }
    }

    // ---- customers (phone-keyed running khata) ----------------------

    /** Upsert keyed on the normalized phone. Name + note keep their first
     *  stored value: a differing incoming value is recorded in the audit
     *  trail instead of overwriting it. A changed locality is also audited. */
    fun saveCustomer(phone: String, name: String, note: String, actor: String, locality: String = ""): Long = db.transactionWithResult {
        require(phone.isNotBlank()) { "phone required" }
        val loc = locality.trim()
        // The normalized phone is the stored key, and customerByPhone normalizes the same way, so
        // both paths match the same row.
        val norm = normalizePhone(phone)
        val nowMs = q.nowMs().executeAsOne()
        val existing = q.customerByPhone(norm).executeAsOneOrNull()
        if (existing == null) {
            q.insertCustomer(phone = norm, name = name, note = note, created_at = nowMs, locality = loc)
            // This reads the id of the row just inserted, which is valid because it runs in the
            // same transaction.
            val newId = q.lastInsertRowId().executeAsOne()
            if (loc.isNotEmpty()) {
                q.insertAudit(
                    entity = "customer", entityId = newId,
                    action = "locality=$loc", reason = "area-entertained", actor = actor, ts = nowMs,
                )
            }
            newId
        } else {
            if (existing.name != name || existing.note != note) {
                q.insertAudit(
                    entity = "customer", entityId = existing.id,
                    action = "superseded name='$name' note='$note' (was name='${existing.name}' note='${existing.note}')",
                    reason = "customer-saved", actor = actor, ts = nowMs,
                )
            }
            // Name + note keep their stored value (the audit trail above
            // records any difference); only the locality is written.
            q.entertainCustomerLocality(locality = loc, customerId = existing.id)
            // A locality audit row is written only when the value actually changes.
            if (existing.locality != loc) {
                q.insertAudit(
                    entity = "customer", entityId = existing.id,
                    action = "locality=$loc (was '${existing.locality}')",
                    reason = "area-entertained", actor = actor, ts = nowMs,
                )
            }
            existing.id
        }
    }

    fun customer(id: Long): Customer? = q.customerById(id).executeAsOneOrNull()

    fun customerByPhone(phone: String): Customer? =
        q.customerByPhone(normalizePhone(phone)).executeAsOneOrNull()

    // ---- per-customer negotiated price ------------------------------

    fun customerPrices(customerId: Long): List<CustomerPrices> =
        q.customerPrices(customerId).executeAsList()

    fun setCustomerPrice(customerId: Long, menuItemId: Long, pricePaise: Long, actor: String) {
        db.transaction {
            require(pricePaise >= 0) { "price cannot be negative" }
            q.customerById(customerId).executeAsOneOrNull() ?: throw NotFoundException("customer $customerId")
            // The old price is read before the upsert so the audit can record what it replaced.
            val old = q.customerPriceFor(customerId, menuItemId).executeAsOneOrNull()?.price_paise
            val nowMs = q.nowMs().executeAsOne()
            q.upsertCustomerPrice(
                price_paise = pricePaise, customer_id = customerId,
                menu_item_id = menuItemId, updated_at = nowMs,
            )
            val item = q.menuItemById(menuItemId).executeAsOneOrNull()
            // If the menu item no longer exists, the audit falls back to its id.
            val itemName = item?.name ?: "item $menuItemId"
            q.insertAudit(
                entity = "customer_price", entityId = customerId,
                action = if (old == null) "add $menuItemId@$pricePaise" else "set $menuItemId@$pricePaise (was $old)",
                reason = "customer '$itemName'", actor = actor, ts = nowMs,
            )
        }
    }

    fun removeCustomerPrice(customerId: Long, menuItemId: Long, actor: String) {
        db.transaction {
            val old = q.customerPriceFor(customerId, menuItemId).executeAsOneOrNull()?.price_paise
            val nowMs = q.nowMs().executeAsOne()
            q.removeCustomerPrice(customerId, menuItemId)
            val item = q.menuItemById(menuItemId).executeAsOneOrNull()
            val itemName = item?.name ?: "item $menuItemId"
            q.insertAudit(
                entity = "customer_price", entityId = customerId,
                action = if (old != null) "remove $menuItemId@$old" else "remove $menuItemId",
                reason = "customer '$itemName'", actor = actor, ts = nowMs,
            )
        }
    }

    fun customerStatement(customerId: Long, from: LocalDate, to: LocalDate): CustomerStatement {
        val fromMs = dayRange(from).first
        // The range is half-open: [start of from, end of to + 1 ms), so both dates are included in
        // full.
        val toExcl = dayRange(to).last + 1
        // PAID orders only.
        val orders = q.customerBillsBetween(customerId, fromMs, toExcl).executeAsList()
            .filter { it.status == "PAID" }
        val byItem = LinkedHashMap<String, Pair<Long, Long>>()
        for (o in orders) {
            for (li in billItems(o.id)) {
                val (qty, rev) = byItem.getOrDefault(li.name_snapshot, 0L to 0L)
                // Lines are grouped by their snapshot name and priced at the unit price on the
                // bill, so a renamed item appears as two rows.
                byItem[li.name_snapshot] = (qty + li.qty) to (rev + li.unit_price_paise * li.qty)
            }
        }
        // Items are sorted by revenue, highest first.
        val items = byItem.map { (n, qr) -> Triple(n, qr.first, qr.second) }
            .sortedWith(compareByDescending<Triple<String, Long, Long>> { it.third })
        // DUE payments on these orders make up the outstanding amount.
        val totalDue = orders.flatMap { payments(it.id) }
            .filter { it.mode == "DUE" }.sumOf { it.amount_paise }
        // Settled is billed minus DUE. Example: billed 10000p with 2500p DUE gives 7500p settled.
        val totalBilled = orders.sumOf { it.total_paise }
        return CustomerStatement(
            orders = orders, itemBreakdown = items,
            totalBilledPaise = totalBilled,
            totalSettledPaise = totalBilled - totalDue,
            totalDuePaise = totalDue,
        )
    }

    // Settles every due bill of the customer; returns the amount collected.
    fun collectAllDue(customerId: Long, mode: PaymentMode, actor: String): Long = db.transactionWithResult {
        require(mode != PaymentMode.DUE) { "a due settlement needs a real payment method" }
        val dues = q.dueBillsForCustomer(customerId).executeAsList()
        val total = dues.sumOf { it.total_paise }
        // When nothing is due, this returns 0 and writes no audit row.
        if (dues.isEmpty() || total <= 0) 0L
        else {
            val nowMs = q.nowMs().executeAsOne()
            for (b in dues.reversed()) {
                val amt = b.total_paise
                // Bills whose total is zero or negative are skipped. They are still counted in the
                // returned total, which cannot lower it because it is only reached when the total
                // is positive.
                if (amt <= 0) continue
                q.settleDueAgainstBill(
                    amountPaise = amt, mode = mode.db,
                    receivedAt = nowMs, customerId = customerId, billId = b.id,
                )
            }
            q.insertAudit(
                entity = "customer", entityId = customerId,
                action = "collect-all-due ${total}p via ${mode.db}",
                reason = "customer-detail", actor = actor, ts = nowMs,
            )
            total
        }
    }

    fun importMenu(rows: List<ImportRow>, actor: String): ImportResult = db.transactionWithResult {
        val nowMs = q.nowMs().executeAsOne()
        var added = 0
        var updated = 0
        for (row in rows) {
            // Reads see earlier inserts in this transaction, so a code repeated in rows is
            // inserted once and then counted as updated.
            val existing = q.menuItemByCode(row.code).executeAsOneOrNull()
            if (existing == null) {
                q.insertMenuItem(code = row.code, name = row.name, price_paise = row.pricePaise)
                added++
            } else {
                // For an existing code only the price changes; the incoming name is ignored.
                q.updateMenuItemPrice(price_paise = row.pricePaise, id = existing.id)
                updated++
            }
        }
        // entityId 0 marks an audit row that applies to the whole menu rather than one item.
        q.insertAudit(
            entity = "menu", entityId = 0L,
            action = "import +$added ~$updated",
            reason = "menu-import", actor = actor, ts = nowMs,
        )
        ImportResult(added, updated)
    }

    /**
     * The rate is in basis points, for example 1800 = 18%, and it is applied to every menu item at
     * once.
     */
    fun setAllItemsGst(rateBp: Long, actor: String) {
        db.transaction {
            val nowMs = q.nowMs().executeAsOne()
            q.setAllItemsGst(rateBp)
            q.insertAudit(
                entity = "menu", entityId = 0L,
                action = "gst=${rateBp}bp", reason = "all-items",
                actor = actor, ts = nowMs,
            )
        }
    }

    fun saveCustomerDetails(customerId: Long, d: CustomerDetails, actor: String) {
        db.transaction {
            val nowMs = q.nowMs().executeAsOne()
            // Dates are stored as ISO text from LocalDate.toString so that LocalDate.parse can
            // read them back. A tag containing a comma will split into two tags on read.
            q.updateCustomerDetails(
                email = d.email,
                birth_date = d.birthDate?.toString(),
                anniversary = d.anniversary?.toString(),
                no_updates = if (d.noUpdates) 1L else 0L,
                is_favorite = if (d.isFavorite) 1L else 0L,
                tags = d.tags.joinToString(","),
                id = customerId,
            )
            q.insertAudit(
                entity = "customer", entityId = customerId,
                action = "details-saved", reason = "customer-detail",
                actor = actor, ts = nowMs,
            )
        }
    }

    // Dates that fail to parse are treated as absent.
    fun customerDetails(c: Customer): CustomerDetails = CustomerDetails(
        c.email,
        c.birth_date?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
        c.anniversary?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
        c.no_updates == 1L,
        c.is_favorite == 1L,
        c.tags.split(",").filter { it.isNotBlank() },
    )

    /**
     * Counts and totals cover only the latest `limit` orders, but the due amount comes from
     * customerDue over all bills.
     */
    fun customerHistory(customerId: Long, limit: Long = 500): CustomerHistory {
        val orders = q.customerOrders(customerId, limit).executeAsList()
        val paid = orders.filter { it.status == "PAID" }
        return CustomerHistory(
            orders,
            paid.size,
            paid.sumOf { it.total_paise },
            customerDue(customerId),
            orders.maxOfOrNull { it.created_at },
        )
    }

    fun customerDue(customerId: Long): Long = q.customerDue(customerId).executeAsOne()

    // Text with letters searches by name; otherwise the input is treated as a phone number.
    fun searchCustomers(text: String, limit: Long = 8): List<Customer> {
        val t = text.trim()
        val query = when {
            t.any { it.isLetter() } -> t
            // "+91 98765 43210" becomes "919876543210", and dropping 2 removes the country code,
            // leaving "9876543210".
            t.startsWith("+91") -> t.filter { it.isDigit() }.drop(2)
            else -> normalizePhone(t)
        }
        // Queries shorter than 3 characters return nothing without touching the database.
        if (query.length < 3) return emptyList()
        return q.searchCustomers(query, limit).executeAsList()
    }

    fun setBillCustomer(billId: Long, customerId: Long?, actor: String) {
        db.transaction {
            val nowMs = q.nowMs().executeAsOne()
            // A null customerId detaches the bill, and the audit records it as "none".
            q.setBillCustomer(customerId, billId)
            q.insertAudit(
                entity = "bill", entityId = billId,
                action = "customer=${customerId ?: "none"}", reason = "bill-customer",
                actor = actor, ts = nowMs,
            )
        }
    }
}
