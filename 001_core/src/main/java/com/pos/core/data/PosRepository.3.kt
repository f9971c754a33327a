package com.pos.core.data

import com.pos.core.db.Bill_item
import com.pos.core.db.Menu_item
import com.pos.core.db.Option_recipe_line
import com.pos.core.db.PosDatabase
import com.pos.core.db.PosQueries
import com.pos.core.domain.BillCalculator
import com.pos.core.domain.BillTotals

class PosRepository(
    private val db: PosDatabase,
    private val q: PosQueries,
) {

    /**
     * Re-applies the current price + modifiers to every line of a still-OPEN bill, in place.
     * Manual price lines (options_key containing ";p") and the hidden menu item are left untouched.
     * Returns whether any line was repriced.
     */
    private fun repriceOpenBill(billId: Long): Boolean {
        // Throws if the bill id does not exist; any status other than OPEN leaves every line as it
        // is.
        val bill = q.billById(billId).executeAsOne()
        if (bill.status != "OPEN") return false
        var changed = false
        // Manual-price lines are told apart only by ";p" in options_key, so a key that gains that
        // marker is frozen at its stored price.
        for (line in billItems(billId).filter { it.menu_item_id != getHiddenMenuItem() && !it.options_key.contains(";p") }) {
            val item = q.menuItemById(line.menu_item_id).executeAsOne()
            val (vid, aids) = parseOptionsKey(line.options_key)
            val variant = vid?.let { q.variantById(it).executeAsOneOrNull() }
            val addons = aids.mapNotNull { q.addonById(it).executeAsOneOrNull() }
            val unit = linePrice(bill, item, variant, addons)
            // Writes only when the price differs, so the result is true only if some line actually
            // moved.
            if (unit != line.unit_price_paise) { q.repriceBillItem(unit, line.id); changed = true }
        }
        return changed
    }

    /** Parses "v<variantId>;a<addonId>,<addonId>" out of a stored options_key. */
    private fun parseOptionsKey(key: String): Pair<Long?, List<Long>> {
        // For example, "v3;a5,7" gives (3, [5, 7]). "v0" gives no variant, and addon ids that are
        // not numbers are dropped.
        if (key.isEmpty()) return null to emptyList()
        val parts = key.split(";")
        val variantId = parts.firstOrNull { it.startsWith("v") }?.drop(1)?.toLongOrNull()?.takeIf { it > 0 }
        val addonIds = parts.firstOrNull { it.startsWith("a") }?.drop(1)
            ?.split(",")?.mapNotNull { it.toLongOrNull() } ?: emptyList()
        return variantId to addonIds
    }

    /**
     * Raw-material units consumed per ONE unit of a sold line — the static recipe plus the option
     * recipes of its selected size and add-ons, keyed by ingredient.
     */
    private fun stockPerUnit(line: Bill_item): Map<Long, Long> {
        // Quantities for the same ingredient are added together, so a size and an add-on that
        // share an ingredient give one combined entry.
        val agg = HashMap<Long, Long>()
        fun add(inventoryId: Long, qty: Long) {
            agg[inventoryId] = (agg[inventoryId] ?: 0L) + qty
        }
        for (r in q.recipeForMenuItem(line.menu_item_id).executeAsList()) {
            add(r.inventory_item_id, r.qty_milli)
        }
        val (vid, aids) = parseOptionsKey(line.options_key)
        if (vid != null) {
            val variant = q.variantById(vid).executeAsOneOrNull()
            // Option recipes are matched by option name, not id. A variant id that no longer
            // resolves adds nothing.
            if (variant != null) for (o in q.optionRecipeFor(line.menu_item_id, "SIZE", variant.name).executeAsList()) {
                add(o.inventory_item_id, o.qty_milli)
            }
        }
        for (a in aids.mapNotNull { q.addonById(it).executeAsOneOrNull() }) {
            for (o in q.optionRecipeFor(line.menu_item_id, "ADDON", a.name).executeAsList()) {
                add(o.inventory_item_id, o.qty_milli)
            }
        }
        return agg
    }

    // --- options & option recipes ---

    /** Every option-conditioned recipe line configured for an item. */
    fun optionRecipes(menuItemId: Long): List<Option_recipe_line> = q.optionRecipesForItem(menuItemId).executeAsList()

    /** Ids of the items that have any options. */
    fun itemsWithOptions(): Set<Long> = q.itemsWithOptions().executeAsList().toSet()

    /** Rewrites an item's size + add-on options in one transaction. */
    fun saveOptions(
        menuItemId: Long,
        variants: List<OptionInput>,
        groups: List<AddonGroupInput>,
        actor: String,
    ) = db.transaction {
        // Delete-then-insert inside one transaction, so a failure leaves the old options in place.
        // The ids come from the inputs, so an option kept across a save keeps its id.
        q.deleteVariantsForItem(menuItemId)
        q.deleteAddonGroupsForItem(menuItemId)
        var order = 0L
        // Sort order is the position in the input list, restarting at 0 on every save.
        for (v in variants) q.insertVariant(menuItemId, v.id, v.name, v.priceDeltaPaise, order++)
        var gOrder = 0L
        for (g in groups) {
            q.insertAddonGroup(menuItemId, g.id, g.name, if (g.multiSelect) 1 else 0, gOrder++)
            var aOrder = 0L
            for (a in g.addons) q.insertAddon(g.id, a.id, a.name, a.priceDeltaPaise, aOrder++)
        }
        audit(actor, "OPTIONS_UPDATED", "MENU", menuItemId, "${variants.size} sizes, ${groups.size} addon groups")
    }

    // --- outlet settings ---

    /** The outlet's GST mode; [GstMode.PER_ITEM] when unset or unreadable. */
    fun gstMode(): GstMode = setting("outlet.gst_mode")?.let { runCatching { GstMode.valueOf(it) }.getOrNull() } ?: GstMode.PER_ITEM

    /** Stores the outlet's GST mode. */
    fun setGstMode(mode: GstMode, actor: String) = db.transaction {
        set("outlet.gst_mode", mode.name)
        audit(actor, "GST_MODE_SET", "SETTINGS", null, mode.name)
    }

    /**
     * The tax treatment of a line — (inclusive, rate). [GstMode.PER_ITEM] keeps the item's own
     * values, [GstMode.INCLUSIVE] forces inclusive at the item's rate; [GstMode.NONE] zeroes both.
     */
    private fun lineTax(itemIncludes: Long, itemRateBp: Long): Pair<Long, Long> = when (gstMode()) {
        // Rates are in basis points; 500 is 5%.
        GstMode.PER_ITEM -> itemIncludes to itemRateBp
        GstMode.INCLUSIVE -> 1L to itemRateBp
        GstMode.NONE -> 0L to 0L
    }

    /** Tax on delivery and container charges: 5%, or none under [GstMode.NONE]. */
    private fun chargesTaxBp(): Long = if (gstMode() == GstMode.NONE) 0L else 500L

    /** Stamps a bill printed. */
    fun markBillPrinted(billId: Long, actor: String) = db.transaction {
        q.markBillPrinted(Clock.now().toString(), billId)
        audit(actor, "BILL_PRINTED", "BILL", billId, null)
    }

    /** Quick-sell lookup: item whose short code or printed code matches what was typed/scanned. */
    fun findByCode(code: String): Menu_item? {
        val c = code.trim()
        if (c.isEmpty()) return null
        // Short codes match without regard to case, numeric codes only exactly. The first match in
        // menuItems() order wins.
        return menuItems().firstOrNull { it.short_code.equals(c, ignoreCase = true) || it.num_code == c }
    }

    /** Marks an item as a favorite — or unmarks it. */
    fun setFavorite(menuItemId: Long, favorite: Boolean, actor: String) = db.transaction {
        q.setFavorite(if (favorite) 1 else 0, menuItemId)
        audit(actor, if (favorite) "FAVORITE_ADDED" else "FAVORITE_REMOVED", "MENU", menuItemId, null)
    }

    // --- open bill & KOT ---

    /** Sets the quantity of a line; ≤0 voids it. */
    fun changeQty(billItemId: Long, newQty: Long, actor: String) = db.transaction {
        val v = q.billItemVoid(billItemId).executeAsOne()
        // A line that is already voided is left alone and gets no audit entry.
        if (v.voided != 0L) return@transaction
        // A quantity of zero or less voids the line with the reason "confirmed" rather than
        // storing that quantity.
        if (newQty <= 0) q.voidBillItem("confirmed", Clock.now().toString(), billItemId)
        else q.setBillItemQty(newQty, billItemId)
        audit(actor, "QTY_CHANGED", "BILL", v.bill_id, "$newQty")
    }

    /** Voids a bill line with a reason. */
    fun voidItem(billItemId: Long, reason: String, actor: String) = db.transaction {
        val v = q.billItemVoid(billItemId).executeAsOne()
        if (v.voided != 0L) return@transaction
        q.voidBillItem(reason, Clock.now().toString(), billItemId)
        audit(actor, "BILL_ITEM_VOIDED", "BILL", v.bill_id, "confirmed · $reason")
        recalcBillTotals(v.bill_id, tax())
    }

    /** Changes the whole-bill discount atomically. */
    fun setDiscount(billId: Long, discountPaise: Long, actor: String) = db.transaction {
        val bill = q.billById(billId).executeAsOne()
        if (bill.status != "OPEN") return@transaction
        // Totals are refreshed first so the clamp uses the current subtotal. They are recomputed
        // again afterwards because the discount changes them.
        recalcBillTotals(billId, tax())
        // For example, a discount of 90000 on a 60000 subtotal is stored as 60000, and a negative
        // discount is stored as 0.
        val d = discountPaise.coerceIn(0, bill.subtotal_paise.coerceAtLeast(0))
        q.setBillDiscount(d, Clock.now().toString(), billId)
        audit(actor, "DISCOUNT_SET", "BILL", billId, "$d")
        recalcBillTotals(billId, tax())
    }

    /**
     * Sends the new items to the kitchen as a new KOT (or all items on first send), then marks
     * them KOT'd. Returns the new kot id.
     */
    fun sendKot(billId: Long, actor: String): Long? = db.transactionWithResult {
        val t = tax()
        val bill = q.billById(billId).executeAsOne()
        recalcBillTotals(billId, t)
        val items = billItems(billId).filter { it.voided == 0L }
        val hiddenId = getHiddenMenuItem()
        val newItems = items.filter { !it.sent_to_kot && (hiddenId == null || it.menu_item_id != hiddenId) }
        // When nothing is new, the KOT repeats every live line and no line changes its sent state.
        val toSend = if (newItems.isNotEmpty()) newItems else items // first send prints everything
        if (toSend.isEmpty()) return@transactionWithResult null

        val allSent = items.all { it.sent_to_kot }
        val station = if (allSent && newItems.isNotEmpty()) "ADD-ON" else "Kitchen"
        val body = KotFormat.body(
            orderLabel = orderLabel(bill),
            station = station,
            timeText = kotClock(bill.opened_at),
            lines = toSend.map { KotLine(it.name_snapshot, it.qty, it.station) },
        )
        q.insertKot(billId, Clock.now().toString(), body)
        val kotId = q.lastInsertRowId().executeAsOne()
        for (it in newItems) {
            q.markBillItemSentKot(it.id)
        }
        // Re-read because recalcBillTotals ran in between. A settled bill stays SETTLED, and
        // kot_count still goes up.
        val u = q.billById(billId).executeAsOne()
        q.updateBillStatus(if (u.status == "SETTLED") "SETTLED" else "KOT", u.kot_count + 1, billId)
        audit(actor, "KOT_CREATED", "BILL", billId, "kot $kotId")
        kotId
    }

    // --- totals, print, settle ---

    /** Bill totals computed by the pure engine. */
    fun totals(billId: Long): BillTotals {
        val b = q.billById(billId).executeAsOne()
        val lines = billItems(billId).map { it.toLine() }
        // Delivery and container charges are added together and taxed at one rate.
        return BillCalculator.calculate(lines, b.discount_paise, b.delivery_charge_paise + b.container_charge_paise, chargesTaxBp())
    }

    /**
     * Atomically settles a bill. [payments] maps mode → collected paise.
     *
     * [tipPaise] is cash the customer hands over beyond the bill.
     *
     * [waivedPaise] is the part of an overpay the cashier waived off.
     */
    fun settle(
        billId: Long,
        payments: Map<PaymentMode, Long>,
        actor: String,
        tipPaise: Long = 0,
        waivedPaise: Long = 0,
        gateway: String = "",
        note: String = "",
    ) = db.transaction {
        val t = tax()
        val bill = q.billById(billId).executeAsOne()
        // Any exception thrown below rolls back the whole transaction, including stock debits and
        // payment rows.
        check(bill.status != "VOID") { "Cannot settle a voided bill" }
        // Recalculate the totals inside this transaction.
        val totals = recalcBillTotals(billId, t)

        // debit inventory for line items
        val normalLines = billItems(billId).filter {
            it.menu_item_id > 0 && it.voided == 0L && (getHiddenMenuItem() == null || it.menu_item_id != getHiddenMenuItem())
        }
        val byItem = normalLines.groupBy { it.menu_item_id }
        for ((itemId, lines) in byItem) {
            val qty = lines.sumOf { it.qty }
            for (r in q.recipeForMenuItem(itemId).executeAsList()) {
                // Recipe amounts are per unit in milli-units. For example, 250 per unit with 3
                // sold debits 750.
                applyStock(r.inventory_item_id, -(r.qty_milli * qty), "SALE", billId)
            }
        }
        // Lines with a size or add-ons also debit the option recipes they selected.
        val childRecipeLines = billItems(billId).filter {
            it.menu_item_id > 0 && it.voided == 0L && (it.options_key.contains(";v") || it.options_key.contains(";a"))
        }
        for ((inventoryId, qtyMilli) in childRecipeLines.foldPerUnitStock { stockPerUnit(it) }) {
            applyStock(inventoryId, -qtyMilli, "SALE", billId)
        }
        totals.payable += tipPaise

        for ((mode, amt) in payments) if (amt > 0) {
            if (mode == PaymentMode.WALLET) {
                // Wallet payments need a customer on the bill; with none the !! throws and the
                // settle rolls back.
                q.insertCustomerPayment(tipPaise, gateway, mode.name, billId, bill.customer_id!!, Clock.now().toString(), actor, note, amt)
            } else {
                q.insertBillPayment(billId, mode.name, amt, gateway, actor, Clock.now().toString())
            }
        }
        val tendered = payments.values.sum()
        if (tendered > totals.payable) {
            val change = tendered - totals.payable
            // Overpay is accepted only as far as it is waived. For example, payable 50000 and
            // tendered 52000 needs waivedPaise of at least 2000.
            require(change > 0 && change <= waivedPaise) { "Change due" }
            val wid = q.lastInsertRowId().executeAsOne()
            q.setCashMovementWaived(wid)
        }
        // Underpay is covered by the waived amount. For example, payable 50000, tendered 49000 and
        // waived 1000 passes.
        check(totals.payable <= tendered + waivedPaise) { "Tender short" }
        q.updateBillStatus("SETTLED", bill.kot_count, billId)
        if (tipPaise > 0) audit(actor, "TIP_COLLECTED", "BILL", billId, "$tipPaise")
        audit(actor, "BILL_SETTLED", "BILL", billId, "${totals.payable}")
        // Clear any suggestion still pointing at this bill.
        q.clearSuggestionBillIfMatches(billId)
    }

    /** Moves [amountPaise] of a bill's collected payments from one mode to another. */
    fun changePaymentMode(billId: Long, from: PaymentMode, to: PaymentMode, amountPaise: Long, actor: String, gateway: String = "") = db.transaction {
        check(from != to && amountPaise > 0) { "Nothing to re-tender" }
        val collected = q.oldestBillPaymentOfMode(from.name, billId, amountPaise).executeAsList()
        // This guarantees the peel loop below reaches zero before the rows run out.
        check(collected.sumOf { it.amount_paise } >= amountPaise) { "Cannot re-tender more than was collected" }
        // Peel the oldest rows first.
        var left = amountPaise
        for (c in collected) {
            // For example, rows of 300 and 500 and a move of 600: the 300 row is deleted and the
            // 500 row is reduced to 200.
            val peel = minOf(c.amount_paise, left)
            if (peel == c.amount_paise) q.deleteBillPayment(c.id) else q.reduceBillPayment(c.amount_paise - peel, c.id)
            left -= peel
            if (left == 0L) break
        }
        // No gateway given: keep the one the original record carried rather than blanking it.
        val existing = collected.firstOrNull { it.gateway.isNotBlank() }?.gateway.orEmpty()
        // The new row is always the full amount, however many old rows it was taken from.
        q.insertBillPayment(billId, to.name, amountPaise, gateway.ifBlank { existing }, actor, Clock.now().toString())
        q.pruneZeroBillPayments()
        audit(actor, "PAYMENT_MODE_CORRECTED", "BILL", billId, "${from.name}->${to.name} $amountPaise")
    }

    fun setOrderType(billId: Long, type: OrderType, actor: String) = db.transaction {
        q.updateBillOrderType(type.toStoredInt(), billId)
        audit(actor, "BILL_ORDER_TYPE_UPDATED", "BILL", billId, type.name)
    }

    fun setAggregatorOrderId(billId: Long, orderId: String, actor: String) = db.transaction {
        q.updateBillAggregatorId(orderId.ifBlank { null }, Clock.now().toString(), billId)
        audit(actor, "AGGREGATOR_ORDER_ID_SET", "BILL", billId, orderId)
    }

    /**
     * Offline types are always 0. A missing or non-numeric setting gives 0, and the result is
     * clamped to 0–10000 bp (0–100%).
     */
    fun commissionBp(type: OrderType): Long = if (!type.isOnline()) 0L else (setting("online.commission_bp.${type.name}")?.toLongOrNull() ?: 0L).coerceIn(0L, 10_000L)

}
