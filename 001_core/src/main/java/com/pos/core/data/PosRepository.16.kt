package com.pos.core.data

import com.pos.core.db.Inventory_item
import com.pos.core.db.PosQueries
import com.pos.core.db.Self_order_line

interface OutletSettings {
    fun menuDataVersion(): Long
    fun getSetting(key: String): String?
    fun putSetting(key: String, value: String)
}

interface RestaurantBackend : SyncBackend {
    suspend fun closeDay(styledText: String, textLog: String)
    suspend fun sendBill(toMobile: String, message: String)
    suspend fun printerDiscover(): List<PrinterCandidate>
    suspend fun printLabel(text: String)
    suspend fun printReceipt(text: String)
    suspend fun setDisplay(lines: List<String>)
}

interface PaymentGateway {
    suspend fun collect(amountPaise: Long): Boolean
}

// Best-effort mapping from a currency symbol to its ISO code; an unknown symbol falls back to INR.
fun isoFor(currencySymbol: String): String = when (currencySymbol.trim()) {
    "\u20B9", "Rs.", "Rs" -> "INR"
    "SGD", "S$" -> "SGD"
    "\$", "USD" -> "USD"
    "\u20AC" -> "EUR"
    "\u00A3" -> "GBP"
    "\u00A5" -> "JPY"
    "CNY", "RMB" -> "CNY"
    "AED" -> "AED"
    "AUD", "A$" -> "AUD"
    "CAD", "C$" -> "CAD"
    else -> "INR"
}

class PosRepository(
    private val clock: () -> Long,
    private val q: PosQueries,
) {
    private fun selfLineUsable(line: Self_order_line): Boolean {
        if (line.qty <= 0 || line.name.isEmpty()) return false
        // Every comma-separated addon id must parse as a Long.
        if (!line.addon_ids.split(',').all { it.toLongOrNull() != null }) return false
        // A line also stops being usable when its menu item is missing or inactive.
        return q.menuItemById(line.menu_item_id).executeAsOneOrNull()?.is_active == true
    }

    companion object {
        /**
         * Keeps digits only and removes a leading 91 country code from 12-digit numbers, so "+91
         * 98765 43210" becomes "9876543210". Other numbers longer than 10 digits keep their last
         * 10; shorter ones are returned as they are.
         */
        fun normalizePhone(raw: String): String {
            val digits = raw.trim().filter { it.isDigit() }
            val local = when {
                digits.length == 12 && digits.startsWith("91") -> digits.drop(2)
                else -> digits
            }
            return if (local.length > 10) local.takeLast(10) else local
        }

        fun hallLabel(spot: String): String = when (spot) {
            "AC" -> "AC Hall"
            "DINING" -> "Dining"
            "OUTSIDE" -> "Open Area"
            else -> "-"
        }

    }

    // ──────────────── Self-orders ────────────────
    fun openSelfOrders(): List<SelfOrderCard> = q.readTransaction {
        // Each order's lines are read in the same read transaction as the order list.
        q.openSelfOrders().executeAsList().map { o ->
            SelfOrderCard(
                id = o.id,
                shortId = o.id.take(6).uppercase(),
                name = o.customer_name,
                phone = o.phone,
                spot = hallLabel(o.spot),
                areaLabel = o.car_number.ifEmpty { o.spot },
                placedAt = o.placed_at,
                lines = q.selfOrderLines(o.id).executeAsList().map { SelfOrderLineDraft(it.menu_item_id, it.name, it.qty, if (selfLineUsable(it)) null else "No longer available") },
            )
        }
    }

    /**
     * Fails unless the order is still NEW, so a second accept of the same order throws instead of
     * adding its items twice.
     */
    fun acceptSelfOrder(remoteId: String, actor: String): AcceptedSelfOrder = q.transactionWithResult {
        val o = q.selfOrderById(remoteId).executeAsOneOrNull() ?: throw IllegalArgumentException("order $remoteId not found")
        require(o.status == "NEW") { "order already ${o.status.lowercase()}" }
        // Lines that fail selfLineUsable are left off the bill and their names are returned to the
        // caller.
        val (usable, skipped) = q.selfOrderLines(remoteId).executeAsList().partition { selfLineUsable(it) }
        require(usable.isNotEmpty()) { "none of these items are on the menu any more" }
        // A table order joins that table's open bill if there is one, else opens a dine-in bill.
        // An order without a table always gets a new takeaway bill.
        val billId = o.table_id?.let { tid ->
            q.openBillForTable(tid).executeAsOneOrNull()?.id ?: createBill(OrderType.DINE_IN, tid, actor)
        } ?: createBill(OrderType.TAKEAWAY, null, actor)
        usable.forEach { line ->
            addItem(billId, line.menu_item_id, line.qty, line.variant_id, line.addon_ids.split(',').mapNotNull { it.toLongOrNull() })
        }
        val phone = normalizePhone(o.phone)
        // The customer is linked only for a full 10-digit number and never replaces a customer
        // already on the bill.
        if (phone.length == 10 && bill(billId)?.customer_id == null) {
            val cid = q.customerByPhone(phone).executeAsOneOrNull()?.id ?: run {
                q.insertCustomer(phone, o.customer_name.trim(), "", "", clock(), clock())
                q.lastInsertRowId().executeAsOne()
            }
            setBillCustomer(billId, cid, actor)
        }
        // For example, car "KA01", colour "red" and spot "OUTSIDE" give "KA01 · red · OUTSIDE".
        // Blank parts are dropped.
        val place = listOf(o.car_number, o.car_colour, o.spot).filter { it.isNotBlank() }.joinToString(" \u00B7 ")
        val noteLine = o.note.trim().takeIf { it.isNotEmpty() }?.let { "${o.customer_name}: $it" }.orEmpty()
        val guestNote = listOf(place, noteLine).filter { it.isNotBlank() }.joinToString(GUEST_SEP)
        if (guestNote.isNotEmpty()) {
            val cur = bill(billId)?.note.orEmpty()
            // The guest note is appended after any existing bill note, so earlier notes are kept.
            setNote(billId, listOf(cur, guestNote).filter { it.isNotBlank() }.joinToString(GUEST_SEP), actor)
        }
        q.handleSelfOrder("ACCEPTED", "", billId, clock(), actor, remoteId)
        audit(actor, "QR_ACCEPT", "bill", billId, "qr=$remoteId lines=${usable.size} skipped=${skipped.size}")
        AcceptedSelfOrder(billId, skipped.map { it.name })
    }

    fun rejectSelfOrder(remoteId: String, reason: String, actor: String) = q.transaction {
        val o = q.selfOrderById(remoteId).executeAsOneOrNull() ?: throw IllegalArgumentException("order $remoteId not found")
        require(o.status == "NEW") { "order already ${o.status.lowercase()}" }
        // The stored reason is capped at 160 characters; the audit entry keeps the full trimmed
        // text.
        q.handleSelfOrder("REJECTED", reason.trim().take(160), null, clock(), actor, remoteId)
        audit(actor, "QR_REJECT", "self_order", 0, "qr=$remoteId reason=${reason.trim()}")
    }

    // Stock
    fun addInventoryItem(
        name: String,
        unit: String,
        lowStockMilli: Long,
        actor: String,
        packName: String = "",
        packSizeMilli: Long = 0,
    ): Long = q.transactionWithResult {
        q.insertInventoryItem(name, unit, lowStockMilli)
        // The new row id is read inside the same transaction as the insert.
        q.lastInsertRowId().executeAsOne().also { id ->
            if (packSizeMilli > 0 && packName.isNotBlank()) q.setInventoryPack(packName.trim(), packSizeMilli, id)
            audit(actor, "INVENTORY_ADD", "inventory_item", id, "$name $unit")
        }
    }

    fun setInventoryPack(inventoryItemId: Long, packName: String, packSizeMilli: Long, actor: String) = q.transaction {
        require(packSizeMilli >= 0) { "pack size cannot be negative" }
        // A blank name or a zero size clears both pack fields together.
        val clearing = packName.isBlank() || packSizeMilli == 0L
        q.setInventoryPack(if (clearing) "" else packName.trim(), if (clearing) 0L else packSizeMilli, inventoryItemId)
        audit(actor, "INVENTORY_PACK", "inventory_item", inventoryItemId, "$packName=$packSizeMilli")
    }

    fun usedIn(inventoryItemId: Long): Map<Long, Long> = q.inTransactionWithResult {
        q.inventoryUsageFor(inventoryItemId).executeAsList().associate { it.menu_item_id to it.qty_milli }
    }

    fun setUsedIn(inventoryItemId: Long, perItem: Map<Long, Long>, actor: String) = q.transaction {
        val current = usedIn(inventoryItemId)
        // Only items missing from perItem are deleted. Keys with non-positive quantities are
        // neither deleted nor inserted.
        current.keys.filterNot { it in perItem.keys }.forEach { q.deleteRecipeLine(it, inventoryItemId) }
        val perItemPositive = perItem.filterValues { it > 0L }
        perItemPositive.forEach { (menuItemId, qty) -> q.insertRecipeLine(menuItemId, inventoryItemId, qty) }
        audit(actor, "RECIPE_USED_IN", "inventory_item", inventoryItemId, perItem.entries.joinToString { "${it.key}=${it.value}" })
    }

    fun trackedStockFor(menuItemId: Long): Inventory_item? {
        // Uses the first recipe line that points at an inventory item.
        val line = q.inTransactionWithResult { q.recipeLinesForMenuItem(menuItemId).executeAsList() }
            .firstOrNull { it.inventory_item_id != null }
            ?: return null
        return q.allInventoryItems().executeAsList().firstOrNull { it.id == line.inventory_item_id }
    }

    fun setTrackStock(menuItemId: Long, on: Boolean, actor: String) = q.transaction {
        val item = q.menuItemById(menuItemId).executeAsOne()
        if (on) {
            // Reuses stock with the same name, ignoring case, or creates a "pcs" item with a zero
            // low-stock level.
            val existing = allInventoryItems().firstOrNull { it.name.equals(item.name.trim(), ignoreCase = true) }
            val stock = existing?.id ?: addInventoryItem(item.name.trim(), "pcs", 0L, actor)
            // One piece per sale, in milli-units
            q.insertRecipeLine(menuItemId, stock, 1000L)
        } else trackedStockFor(menuItemId)?.let { stock -> q.deleteRecipeLine(menuItemId, stock.id) }
        audit(actor, "TRACK_STOCK", "menu_item", menuItemId, "on=$on")
    }

    fun setRecipe(menuItemId: Long, inventoryItemId: Long, qtyMilli: Long, actor: String) = q.transaction {
        q.insertRecipeLine(menuItemId, inventoryItemId, qtyMilli)
        audit(actor, "RECIPE_SET", "menu_item", menuItemId, "inventory=$inventoryItemId qty=$qtyMilli")
    }

    // Stock entry and its audit record in one transaction
    fun recordStock(inventoryItemId: Long, at: Long, type: StockEntryType, qtyMilli: Long, note: String?, actor: String) = q.transaction {
        q.insertStockEntry(inventoryItemId, at, type.name, qtyMilli, null, note = note)
        audit(actor, "STOCK_${type.name}", "inventory_item", inventoryItemId, "qty=$qtyMilli ${note ?: ""}")
    }

    private fun stockForDayOf(byType: Map<String, Long>, t: StockEntryType): Long = byType[t.name] ?: 0L

    fun saveOutletProfile(p: OutletProfile, actor: String) = q.transaction {
        putSetting("outlet.name", p.name.trim())
        putSetting("outlet.address", p.address.trim())
        putSetting("outlet.phone", p.phone.trim())
        putSetting("outlet.gstin", p.gstin.trim().uppercase())
        putSetting("outlet.fssai", p.fssai.trim())
        putSetting("bill.footer", p.billFooter.trim())
        audit(actor, "OUTLET_PROFILE", "setting", 0, p.name)
    }

}

/**
 * Separates the existing bill note, the place and the guest's note.
 */
internal const val GUEST_SEP = " | "
