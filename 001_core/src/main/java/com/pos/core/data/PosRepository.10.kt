package com.pos.core.data

import app.cash.sqldelight.TransactionWithReturn
import com.pos.core.db.App_user
import com.pos.core.db.Bill
import com.pos.core.db.Bill_discount
import com.pos.core.db.Bill_item
import com.pos.core.db.PosQueries
import com.pos.core.domain.BillCalculator
import com.pos.core.domain.BillLine

class PosRepository(private val clock: () -> Long, private val q: PosQueries) {

    /**
     * Checks [pin] against users of at least [minRole]. Returns the first
     * approving user, or null. A successful approval is audited.
     */
    fun approve(pin: String, minRole: Role): App_user? {
        // Roles compare by enum declaration order. A stored role name that is not in Role makes
        // valueOf throw. When several users match, the first in users() order is returned.
        val user = users().firstOrNull { Role.valueOf(it.role) >= minRole && verifyPin(pin, it.pin_hash) }
        if (user != null) audit(user.name, "APPROVE", "app_user", user.id, "min=${minRole.name}")
        return user
    }

    /**
     * Validates the code formats, rejects a letter code already used by a different
     * active item, and makes room for a numeric code.
     */
    private fun requireCodesFree(shortCode: String?, numCode: String?, selfId: Long?) {
        if (shortCode != null) {
            require(shortCode.first().isLetter() && shortCode.all { it.isLetterOrDigit() }) {
                "letter code must start with a letter, like MC"
            }
        }
        if (numCode != null) {
            require(numCode.all { it.isDigit() }) { "number code must be digits only, like 12" }
        }
        val others = q.allMenuItems().executeAsList().filter { it.id != selfId && it.active == 1L }
        if (shortCode != null) {
            // Letter codes clash regardless of case, so "mc" is rejected when "MC" is in use.
            // Inactive items and the item itself are ignored.
            require(others.none { it.short_code.equals(shortCode, ignoreCase = true) }) {
                "code $shortCode is already used"
            }
        }
        if (numCode != null) makeRoomForNumCode(numCode, selfId)
    }

    /**
     * If [code] is already taken, shifts that item and every item with a numeric code
     * AFTER it up by one (1,2,3,… -> 2,3,4,…). Only other active items are touched,
     * and only their numeric codes move.
     */
    private fun makeRoomForNumCode(code: String, selfId: Long?) {
        // A code that does not parse as a Long (for example an empty string) shifts nothing.
        val wanted = code.toLongOrNull() ?: return
        val others = q.allMenuItems().executeAsList().filter { it.id != selfId && it.active == 1L }
        if (others.none { it.num_code == code }) return // free, nothing to move
        // Walk from the highest so shifting up never collides with an unmoved item.
        val toShift = others
            .mapNotNull { m -> m.num_code?.toLongOrNull()?.let { n -> m to n } }
            .filter { (_, n) -> n >= wanted }
            .sortedByDescending { (_, n) -> n }
        for ((m, n) in toShift) {
            // Walking highest first: with wanted 2 and codes 1, 2, 3, item 3 moves to 4 before
            // item 2 moves to 3, so two items never hold the same code. Code 1 stays put.
            q.setNumCode((n + 1).toString(), clock(), m.id)
            audit("system", "MENU_NUM_CODE", "menu_item", m.id, "$n->${n + 1}")
        }
    }

    /**
     * Recomputes and stores a bill's totals from its current items.
     *
     * If no [discountPaise] is given and the bill has discount lines, they are
     * re-applied (via [applyDiscounts], which writes totals); otherwise a plain
     * recalc is done, using [discountPaise] or the bill's stored discount.
     */
    private fun recalc(billId: Long, discountPaise: Long? = null) {
        // An explicit discountPaise skips the stored discount lines and is used as the bill
        // discount directly.
        if (discountPaise == null) {
            val discountLines = q.billDiscounts(billId).executeAsList()
            if (discountLines.isNotEmpty()) {
                // applyDiscounts already writes the totals, so falling through would overwrite
                // them with a plain recalc.
                reapplyDiscounts(billId, discountLines)
                return
            }
        }
        val bill = q.billById(billId).executeAsOne()
        val lines = billItems(billId).map { it.toLine() }
        // Delivery and container charges are summed and taxed together at the charges rate.
        val t = BillCalculator.calculate(
            lines = lines,
            billDiscountPaise = discountPaise ?: bill.discount_paise,
            chargesPaise = bill.delivery_charge_paise + bill.container_charge_paise,
            chargesTaxRateBp = chargesTaxBp(),
        )
        q.updateBillTotals(
            subtotal_paise = t.subtotalPaise,
            discount_paise = t.discountPaise,
            tax_paise = t.taxPaise,
            round_off_paise = t.roundOffPaise,
            total_paise = t.totalPaise,
            id = billId,
        )
    }

    /** Re-applies the stored discount lines as the system user, without auditing. */
    private fun reapplyDiscounts(billId: Long, lines: List<Bill_discount>) {
        val inputs = lines.map {
            DiscountInput(DiscountScope.valueOf(it.scope), it.target_id, it.kind == "PERCENT", it.value_, it.reason)
        }
        // Not audited, so recalculating totals adds no audit rows for discounts that were already
        // logged when first applied.
        applyDiscounts(billId, inputs, actor = "system", audited = false)
    }

    private fun audit(actor: String, action: String, entity: String, id: Long, detail: String) {
        q.insertAudit(clock(), actor, action, entity, id, detail)
    }

    private fun Bill_item.toLine() =
        BillLine(unit_price_paise, qty, tax_rate_bp, price_includes_tax == 1L)
    /** Makes room at [sortOrder] by shifting that category and every later one up by one. */
    private fun makeRoomForSort(sortOrder: Long, selfId: Long?, actor: String) {
        val others = q.allCategories().executeAsList().filter { it.id != selfId }
        // Example: inserting at 2 with orders 1, 2, 3 moves 3 to 4, then 2 to 3, leaving 2 free.
        if (others.none { it.sort_order == sortOrder }) return
        others.filter { it.sort_order >= sortOrder }
            .sortedByDescending { it.sort_order } // highest first so moving up never collides
            .forEach { c ->
                q.setCategorySort(c.sort_order + 1, c.id)
                audit(actor, "CATEGORY_SORT", "category", c.id, "${c.sort_order}->${c.sort_order + 1}")
            }
    }

    private fun requireOpen(billId: Long): Bill =
        q.billById(billId).executeAsOne().also {
            // Returns the bill only when its status is OPEN. Otherwise it throws
            // BillNotOpenException.
            if (it.status != "OPEN") throw BillNotOpenException(billId)
        }

    /** Body of the add-category transaction; returns the new category id. */
    private fun addCategoryTx(sortOrder: Long, actor: String, name: String, transaction: TransactionWithReturn<Long?>): Long {
        // Room is made before the insert, so the new row's sort_order is not shared with any other
        // category. selfId is null because the row does not exist yet.
        makeRoomForSort(sortOrder, null, actor)
        q.insertCategory(name = name, sort_order = sortOrder)
        // Read immediately after the insert so the id belongs to the row just added.
        val id = q.lastInsertRowId().executeAsOne()
        audit(actor, "CATEGORY_ADD", "category", id, name)
        return id
    }

    private fun addMenuItemTx(
        shortCode: String?, numCode: String?, onlinePricePaise: Long?, categoryId: Long, name: String, pricePaise: Long, taxRateBp: Long,
        priceIncludesTax: Boolean, foodType: String, favorite: Boolean, actor: String, transaction: TransactionWithReturn<Long?>,
    ): Long {
        // With selfId null, every active item counts as another item.
        requireCodesFree(shortCode, numCode, null)
        require(onlinePricePaise == null || onlinePricePaise >= 0) { "online price cannot be negative" }
        q.insertMenuItem(
            category_id = categoryId, name = name, short_code = shortCode, price_paise = pricePaise,
            tax_rate_bp = taxRateBp, price_includes_tax = priceIncludesTax.toLong(),
            food_type = foodType, updated_at = clock(),
        )
        val id = q.lastInsertRowId().executeAsOne()
        // Set the optional num_code/favorite/online price now, in the same transaction.
        if (numCode != null || favorite || onlinePricePaise != null) {
            val row = q.menuItemById(id).executeAsOne()
            q.updateMenuItem(
                category_id = row.category_id, name = row.name, short_code = row.short_code,
                price_paise = row.price_paise, tax_rate_bp = row.tax_rate_bp,
                price_includes_tax = row.price_includes_tax, food_type = row.food_type,
                active = row.active, updated_at = row.updated_at, is_favorite = favorite.toLong(),
                num_code = numCode, online_price_paise = onlinePricePaise, id = id,
            )
        }
        audit(actor, "MENU_ADD", "menu_item", id, "$name price=$pricePaise")
        return id
    }

    private fun addTableTx(name: String, area: String, actor: String, transaction: TransactionWithReturn<Long?>): Long {
        q.insertTable(name)
        val id = q.lastInsertRowId().executeAsOne()
        // A blank area leaves the table's area unset, and a given area is stored trimmed.
        if (area.isNotBlank()) q.setTableArea(area.trim(), id)
        audit(actor, "TABLE_ADD", "dining_table", id, name)
        return id
    }

    private fun createBillTx(orderType: OrderType, tableId: Long?, actor: String, transaction: TransactionWithReturn<Long?>): Long {
        // The next bill number is one past the highest, for example 41 gives 42, and it is read
        // and inserted within the same transaction.
        val billNo = q.maxBillNo().executeAsOne() + 1
        q.insertBill(bill_no = billNo, order_type = orderType.name, table_id = tableId, created_at = clock(), created_by = actor)
        val id = q.lastInsertRowId().executeAsOne()
        audit(actor, "CREATE", "bill", id, "no=$billNo type=$orderType table=$tableId")
        return id
    }
}
