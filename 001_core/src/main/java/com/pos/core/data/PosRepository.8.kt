package com.pos.core.data

import app.cash.sqldelight.db.QueryResult
import com.pos.core.db.Inventory_item
import com.pos.core.db.PosDatabase
import com.pos.core.db.PosQueries
import com.pos.core.db.QrCustomers
import com.pos.core.db.Self_order
import com.pos.core.db.Self_order_line
import java.time.LocalDate

class PosRepository(private val db: PosDatabase, private val q: PosQueries) {

    // --------------------------------------------------------------- self-order inbox

    /** Store incoming self-orders with their lines, skipping ones already saved. Returns how many were added. */
    fun saveSelfOrders(orders: List<SelfOrderIn>): Int = db.transactionWithResult {
        var added = 0
        for (o in orders) {
            // Orders are skipped by remoteId, so resending a batch adds nothing twice. The whole
            // batch shares one transaction, so an exception rolls back every order in it.
            if (q.selfOrderExists(o.remoteId).executeAsOneOrNull() != null) continue
            q.insertSelfOrder(
                remote_id = o.remoteId, table_id = o.tableId, table_name = o.tableName,
                customer_name = o.customerName, customer_phone = o.customerPhone,
                total_paise = o.totalPaise, received_at = o.receivedAt,
            )
            // Addon ids are stored as one comma-joined string. Readers split on ',' and drop parts
            // that aren't numbers, so an empty list round-trips as no addons.
            o.lines.forEach { l ->
                q.insertSelfOrderLine(
                    remote_id = o.remoteId, menu_item_id = l.menuItemId, name = l.name,
                    qty = l.qty, custom_price = l.customPrice, note = l.note,
                    addon_ids = l.addonIds.joinToString(","),
                    line_total_paise = l.lineTotalPaise, variant_id = l.variantId,
                )
            }
            added++
        }
        added
    }


    /** New self-orders, each with its lines. */
    fun newSelfOrders(): List<SelfOrderView> =
        q.newSelfOrders().executeAsList().map { o ->
            SelfOrderView(o, q.selfOrderLines(o.remote_id).executeAsList())
        }

    fun selfOrder(remoteId: String): SelfOrderView? =
        q.selfOrderById(remoteId).executeAsOneOrNull()?.let { o ->
            SelfOrderView(o, q.selfOrderLines(remoteId).executeAsList())
        }

    fun qrCustomers(): List<QrCustomers> = q.qrCustomers().executeAsList()

    /** The self-orders attached to the given bill. */
    fun selfOrdersForBill(billId: Long): List<Self_order> =
        q.selfOrdersForBill(billId).executeAsList()

    /**
     * Accept one self-order: build the cart from whichever of its lines are still usable
     * at today's menu and prices.
     */
    fun acceptSelfOrder(remoteId: String, actor: String): AcceptedSelfOrder = db.transactionWithResult {
        val o = q.selfOrderById(remoteId).executeAsOneOrNull()
        require(o != null) { "Order not found." }
        // An order that is no longer new comes back unchanged with excluded = 0. Calling accept
        // twice therefore neither rebuilds the cart nor logs a second time.
        if (o.status != Safety.SELFORDER_NEW) return@transactionWithResult AcceptedSelfOrder(o, excluded = 0)

        val lines = q.selfOrderLines(remoteId).executeAsList()
        // Unusable lines are dropped without an error. They only show up in the excluded count,
        // e.g. 5 lines with 3 usable gives excluded = 2.
        val usable = lines.filter { selfLineUsable(it) }
        val cart = usable.map {
            CartLine(
                menuItemId = it.menu_item_id, qty = it.qty,
                customPricePaise = it.custom_price, note = it.note ?: "",
                addonIds = it.addon_ids.split(',').mapNotNull { s -> s.toLongOrNull() },
                variantId = it.variant_id,
            )
        }
        val gst = gstMode()
        // Totals cover only the usable lines, not the amount the phone sent.
        val t = computeTotals(cart, gst)

        // With GST on, refuse items that have no rate of their own, and refuse totals that don't add up.
        if (gst != GstMode.NONE && cart.isNotEmpty()) {
            for (line in cart) {
                // Only lines with no custom price are checked here. Such an item needs its own
                // non-null, non-zero gst_rate, or the whole order is refused.
                if (line.customPricePaise == 0L) {
                    val item = q.menuItemById(line.menuItemId).executeAsOne()
                    if ((item.gst_rate ?: 0L) == 0L)
                        throw DomainError("Can't accept yet — ${item.name} relies on its tax-type preset (it has no rate of its own), and we can't trust the phone's price for it.")
                }
            }
            // Subtotal plus CGST plus SGST must equal the total exactly. If rounding leaves even
            // one paisa of difference, the order is refused rather than accepted with a total that
            // doesn't match its tax parts.
            if (t.preGstSubtotalPaise + t.cgstPaise + t.sgstPaise != t.totalPaise)
                throw DomainError("Can't accept yet — this order's prices don't add up cleanly (check that rates are tax-exclusive).")
        }

        // The same fallback name is stored on the row and written to the log.
        val tableName = o.table_name ?: "phone order"
        q.acceptSelfOrder(rowid_name = tableName, remote_id = remoteId)
        logEvent(actor, Safety.EVENT_SELFORDER_ACCEPT, "selforder", remoteId,
            "Accepted $tableName: ${cart.size} of ${lines.size} items")
        AcceptedSelfOrder(q.selfOrderById(remoteId).executeAsOne(), lines.size - cart.size,
            attributions = cart.mapNotNull { c ->
                q.menuItemById(c.menuItemId).executeAsOneOrNull()
                    ?.takeIf { it.attribution_label.isNotEmpty() }
                    ?.let { c.menuItemId to it.attribution_label }
            }.toMap())
    }


    /** Reject a self-order. The reason goes to the audit log. */
    fun rejectSelfOrder(remoteId: String, reason: String, actor: String) = db.transaction {
        q.rejectSelfOrder(reason = reason.trim(), remote_id = remoteId)
        // An empty or whitespace-only reason is stored empty but logged as "rejected".
        logEvent(actor, Safety.EVENT_SELFORDER_REJECT, "selforder", remoteId, reason.trim().ifEmpty { "rejected" })
    }

    // ---------------------------------------------------------------- self-order reporting

    /** Decided self-orders that have not been reported yet. */
    fun unreportedSelfOrders(): List<Self_order> =
        q.unreportedSelfOrders().executeAsList()

    fun markSelfOrderReported(remoteId: String): QueryResult<Long> = q.markSelfOrderReported(remoteId)

    /** A line is usable iff its item is active, not open-price and not the hidden item, its qty is
     *  positive, its variant belongs to the item, and its addons are valid for the item's groups. */
    private fun selfLineUsable(l: Self_order_line): Boolean {
        val item = q.menuItemById(l.menu_item_id).executeAsOneOrNull() ?: return false
        if (item.active != 1L || item.open_price == 1L) return false
        if (item.id == getHiddenMenuItem()) return false
        if (l.qty <= 0) return false
        val opts = options(item.id)
        // Non-numeric parts are discarded before the checks below, not treated as invalid.
        val validAddons = l.addon_ids.split(',').mapNotNull { it.toLongOrNull() }
        // An item without variants requires a null variant_id. An item with variants requires a
        // variant_id matching one of them, so null fails.
        return (if (opts.variants.isEmpty()) l.variant_id == null
                else opts.variants.any { it.id == l.variant_id })
            && validAddons.all { a -> opts.addons.any { it.id == a } }
            && opts.groups.all { g -> g.problem(validAddons) == null }
    }

    /** The menu a phone shows: fixed-price visible items, the categories that have them, and the tables. */
    fun selfOrderMenu(): SelfOrderMenu {
        val hidden = getHiddenMenuItem()
        val visibleItems = menuItems().filter { it.open_price == 0L && it.id != hidden }
        val shown = categories().filter { c -> visibleItems.any { it.category_id == c.id } }
        return SelfOrderMenu(
            categories = shown,
            items = visibleItems.map { it to options(it.id) },
            tables = tables(),
            gstOn = gstMode() != GstMode.NONE,
        )
    }

    /** How much each bill still owes — one query, not one per bill. */
    fun outstandingDue(): Map<Long, Long> =
        q.outstandingDue().executeAsList().associate { it.bill_id to it.due }

    fun orders(from: LocalDate, to: LocalDate, search: String = "", limit: Long = 20_000): List<OrderRow> {
        // A non-empty search ignores the date window so any bill can be found by number or text;
        // a leading '#' is stripped.
        val term = search.trim().removePrefix("#")
        // The upper bound is the instant after the last moment of the 'to' day, so the whole day
        // is included.
        val (fromMs, toMs) = if (term.isEmpty()) dayRange(from).first to dayRange(to).last + 1
                             else 0L to Long.MAX_VALUE
        // The term is passed both as text and as a number. When it doesn't parse, -1 is sent.
        val rows = q.orders(fromMs, toMs, term, term.toLongOrNull() ?: -1, limit).executeAsList()
        // Payments are loaded for the whole page in chunks of 500 bill ids instead of one query per row.
        val paysByBill = rows.map { it.id }.chunked(500)
            .flatMap { q.paymentsForBills(it).executeAsList() }.groupBy { it.bill_id }
        return rows.map { OrderRow(it, paysByBill[it.id] ?: emptyList()) }
    }

    // --------------------------------------------------------------- inventory

    fun inventoryItems(): List<Inventory_item> = q.activeInventoryItems().executeAsList()

    /** Add a stock item with a unique reference and, when a name and positive size are given, a pack.
     *  Returns its id. */
    fun addInventoryItem(
        name: String, unit: String, lowStockMilli: Long = 0, actor: String = "system",
        packName: String = "", packSizeMilli: Long = 0,
    ): Long = db.transactionWithResult {
        // The reference is chosen inside the same transaction as the insert, so it is checked
        // against the references that exist at that point.
        val ref = uniqueRef(db,"fb", "fb%", q.inventoryUsedRefs().executeAsList())
        q.insertInventoryItem(name.trim(), ref, unit.trim(), lowStockMilli)
        // This reads the id of the row inserted just above, so it must stay directly after that
        // insert.
        val id = q.lastInsertId().executeAsOne()
        if (packName.isNotBlank() && packSizeMilli > 0) q.setInventoryPack(
            pack_name = packName.trim(), pack_size_milli = packSizeMilli, inventory_item_id = id)
        logEvent(actor, Safety.EVENT_INV_ITEM, name.trim(), Safety.EVENT_INV_ITEM, "added · reference: $ref")
        id
    }

    /** Set or change the pack a stock item arrives in; name and size change together.
     *  A blank name removes the pack. */
    fun setInventoryPack(inventoryItemId: Long, packName: String, packSizeMilli: Long, actor: String) = db.transaction {
        val name = packName.trim()
        // A blank name forces size 0, so a pack never keeps a size without a name. A non-blank
        // name with a non-positive size is stored as given and logged as removed.
        val size = if (name.isEmpty()) 0L else packSizeMilli
        q.setInventoryPack(pack_name = name, pack_size_milli = size, inventory_item_id = inventoryItemId)
        val item = q.inventoryItemById(inventoryItemId).executeAsOneOrNull()
        logEvent(actor, Safety.EVENT_INV_ITEM, item?.name ?: Safety.EVENT_INV_ITEM,
            Safety.EVENT_INV_ITEM,
            if (size > 0) "pack: $name of ${formatQty(size)}${item?.unit ?: ""}"
            else "pack removed (packless)")
    }

    /** Where an item is used: menu item id → qty_milli per unit sold. */
    fun usedIn(inventoryItemId: Long): Map<Long, Long> =
        q.recipeLinesForInventory(inventoryItemId).executeAsList()
            .associate { it.menu_item_id to it.qty_milli }

}
