package com.pos.core.data

import com.pos.core.db.PosDatabase
import com.pos.core.domain.BillCalculator

class PosRepository(
    db: PosDatabase,
    private val clock: () -> Long,
) {
    private val q = db.posQueries

    /** Void one line (reason required) and re-total. Only on an open bill. */
    fun voidItem(billItemId: Long, reason: String, actor: String) {
        q.transaction {
            // A failed check throws inside the transaction before any write, so nothing is stored.
            require(reason.isNotBlank()) { "a reason is required" }
            val item = q.billItemById(billItemId).executeAsOne()
            requireOpen(item.bill_id)
            q.voidBillItem(reason, billItemId)
            audit(actor, "VOID_ITEM", "bill_item", billItemId, "${item.name_snapshot} x${item.qty}: $reason")
            // Re-totals after the void, so a voided line drops out of the bill total.
            recalc(item.bill_id)
        }
    }

    /** Manual discount: replaces any itemised discounts on the bill with a flat amount. */
    fun setDiscount(billId: Long, discountPaise: Long, actor: String) {
        q.transaction {
            requireOpen(billId)
            // Clears itemised rows so they can't disagree with the flat amount passed to recalc.
            q.deleteBillDiscounts(billId)
            recalc(billId, discountPaise)
            audit(actor, "DISCOUNT", "bill", billId, "paise=$discountPaise")
        }
    }

    /**
     * Send the bill's unsent items to the kitchen under the next KOT number of the business day.
     * No-op if nothing is pending. Returns the KOT number or null.
     */
    fun sendKot(billId: Long, actor: String): Long? = q.transactionWithResult {
        requireOpen(billId)
        val pending = q.unsentItemsForBill(billId).executeAsList()
        if (pending.isEmpty()) return@transactionWithResult null
        val now = clock()
        val day = dayRange(businessDayOf(now))
        // KOT numbers restart each business day. The upper bound is exclusive, so last + 1 still
        // counts the day's final instant. Reading the max and inserting happen in one transaction.
        val kotNo = q.maxKotNoBetween(day.first, day.last + 1).executeAsOne() + 1
        q.insertKot(billId, kotNo, now)
        // Must run straight after insertKot so it returns that KOT's row id.
        val kotId = q.lastInsertRowId().executeAsOne()
        q.attachKot(kotId, billId)
        audit(actor, "KOT", "bill", billId, "kot=$kotNo")
        kotNo
    }

    /**
     * Record split / final payments and close the bill. [payments] must sum to total plus any
     * [tipPaise] minus any [waivedPaise].
     */
    fun settle(
        billId: Long,
        payments: Map<PaymentMode, Long>,
        actor: String,
        tipPaise: Long = 0,
        waivedPaise: Long = 0,
        gateway: String = "",
        note: String = "",
    ) = q.transaction {
        val bill = requireOpen(billId)
        val lines = billItems(billId)
        require(lines.isNotEmpty()) { "cannot settle an empty bill" }
        // Waived is capped at the bill total, so the amount owed before the tip is never negative.
        require(tipPaise >= 0 && waivedPaise in 0..bill.total_paise) { "tip / waived amount out of range" }
        val paid = payments.values.sum()
        // Example: total 50000, tip 2000, waived 500 means the payments must sum to exactly 51500.
        require(paid == bill.total_paise + tipPaise - waivedPaise) {
            "payments $paid do not match total ${bill.total_paise} + tip $tipPaise - waived $waivedPaise"
        }
        val due = payments[PaymentMode.DUE] ?: 0L
        require(due == 0L || bill.customer_id != null) { "due needs a customer on the order" }
        // Swiggy / Zomato: the aggregator's order number is required and the commission rate
        // is pinned on the bill.
        val type = OrderType.of(bill.order_type)
        if (type != null && type.isOnline()) {
            require(bill.aggregator_order_id.isNotBlank()) { "enter the ${type.name.lowercase()} order number" }
            // The rate is copied onto the bill at settle, so later changes to the setting leave
            // settled bills as they are.
            q.setBillCommission(commissionBp(type), billId)
        }
        val now = clock()
        q.setBillSettlement(tipPaise, waivedPaise, actor, billId)
        // Modes with zero or negative amounts get no payment row. Gateway and note are kept only
        // for OTHER.
        payments.filterValues { it > 0 }.forEach { (mode, amount) ->
            val elec = mode == PaymentMode.OTHER
            q.insertPaymentDetailed(billId, mode.name, amount, now,
                if (elec) gateway.trim() else "",
                if (elec) note.trim() else "")
        }
        q.markBillPaid(now, billId)
        // Deduct stock for every line at settle.
        lines.forEach { line ->
            stockPerUnit(line).forEach { (itemId, perUnitMilli) ->
                q.insertStockEntry(itemId, now, "CONSUMPTION", -(perUnitMilli * line.qty), billId, "bill ${bill.bill_no}")
            }
        }
        audit(actor, "SETTLE", "bill", billId, payments.entries.joinToString { "${it.key}=${it.value}" } + " tip=$tipPaise waived=$waivedPaise")
        // Whatever this bill owes on due is netted off the customer's advance.
        bill.customer_id?.let { useAdvance(it, billId, due, actor) }
    }

    /**
     * Move an already-settled bill's payment between modes after the fact. Records a reversal
     * on [from] and a fresh payment on [to] instead of rewriting history, so both sides stay
     * visible.
     */
    fun changePaymentMode(
        billId: Long, from: PaymentMode, to: PaymentMode, amountPaise: Long,
        gateway: String = "", actor: String,
    ) = q.transaction {
        require(from != to && from != PaymentMode.DUE && to != PaymentMode.DUE) {
            "use collect due for udhaar"
        }
        val bill = q.billById(billId).executeAsOne()
        // Throws IllegalStateException, not IllegalArgumentException, because this is about the
        // bill's state, not bad input.
        check(bill.status == "PAID") { "only a settled bill can change payment mode" }
        // Earlier mode-change reversals are negative rows, so they lower this sum. A mode can't be
        // moved out twice.
        val paidFrom = payments(billId).filter { it.mode == from.name }.sumOf { it.amount_paise }
        require(amountPaise in 1..paidFrom) {
            "amount must be between 1 paisa and ${from.name} paid $paidFrom"
        }
        val now = clock()
        // The negative row on the old mode and the positive row on the new one net to zero, so the
        // bill total is unchanged.
        q.insertPaymentDetailed(billId, from.name, -amountPaise, now, "", "mode change")
        q.insertPaymentDetailed(billId, to.name, amountPaise, now,
            if (to == PaymentMode.OTHER) gateway.trim() else "", "mode change")
        audit(actor, "PAYMENT_MODE", "bill", billId, "${from.name}->${to.name} $amountPaise")
    }

    /** Switch an open bill to another order type (never to DINE_IN), re-pricing it if needed. */
    fun setOrderType(billId: Long, type: OrderType, actor: String) = q.transaction {
        val bill = requireOpen(billId)
        require(type != OrderType.DINE_IN) { "pick a table for a dine-in order" }
        // Re-selecting the current type changes nothing and writes no audit row.
        if (bill.order_type == type.name) return@transaction
        q.setBillOrderType(type.name, billId)
        // Re-totals only when repriceOpenBill reports that prices changed.
        if (repriceOpenBill(billId)) {
            recalc(billId)
        }
        audit(actor, "ORDER_TYPE", "bill", billId, "${bill.order_type}->${type.name}")
    }

    /** The Swiggy / Zomato order number, written in after pulling it off the aggregator app. */
    fun setAggregatorOrderId(billId: Long, orderId: String, actor: String) = q.transaction {
        // Example: " # 12345 " becomes "12345". Anything past 30 characters is dropped.
        val clean = orderId.trim().removePrefix("#").trim().take(30)
        q.setBillAggregatorId(clean, billId)
        audit(actor, "AGGREGATOR_ID", "bill", billId, clean)
    }

    /** The aggregator's commission in basis points, stored as a setting per online order type. */
    fun setCommissionBp(type: OrderType, bp: Long, actor: String) = q.transaction {
        require(type.isOnline()) { "commission is only for Swiggy / Zomato" }
        // 10000 bp is 100%, so 2250 means 22.5%.
        require(bp in 0..10000) { "commission must be 0 to 100%" }
        putSetting("online.commission_bp.${type.name}", bp.toString())
        audit(actor, "COMMISSION", "setting", 0, "${type.name}=$bp")
    }

    /** Delivery and container charges on an open bill. */
    fun setCharges(billId: Long, deliveryPaise: Long, containerPaise: Long, actor: String) =
        q.transaction {
            requireOpen(billId)
            require(deliveryPaise >= 0 && containerPaise >= 0) { "charges cannot be negative" }
            q.setBillCharges(deliveryPaise, containerPaise, billId)
            audit(actor, "CHARGES", "bill", billId, "delivery=$deliveryPaise container=$containerPaise")
            recalc(billId)
        }

    /**
     * Apply a set of discounts to an open bill in one transaction, then one recalc. Each input
     * can target all items, a category, or a single item, be flat or percent, and carry a
     * reason (required). The stored amounts sum to the discount passed to recalc.
     */
    fun applyDiscounts(billId: Long, inputs: List<DiscountInput>, audited: Boolean, actor: String): Long =
        q.transactionWithResult {
            requireOpen(billId)
            inputs.forEach { d ->
                require(d.reason.isNotBlank()) { "every discount needs a reason" }
                // A percent value may not exceed 10000. A flat value only has to be non-negative.
                require(d.value >= 0 && (!d.percent || d.value <= 10000)) { "discount value out of range" }
                require(d.scope == DiscountScope.ALL || d.targetId != null) { "pick the category or item" }
            }
            val lines = billItems(billId)
            val taxes = BillCalculator.lineTaxes(lines.map { toLine(it) })
            // This runs one menu lookup per line to find its category.
            val categoryOf = lines.associate { it.id to q.menuItemById(it.menu_item_id).executeAsOne().category_id }
            // Pre-tax amount of the lines a discount applies to.
            fun base(d: DiscountInput): Long = lines.indices
                .filter { i -> when (d.scope) {
                    DiscountScope.ALL -> true
                    DiscountScope.CATEGORY -> categoryOf[lines[i].id] == d.targetId
                    DiscountScope.ITEM -> lines[i].menu_item_id == d.targetId
                } }.sumOf { taxes[it].preTaxPaise }
            // Percent discounts are taken on pre-tax amounts, not on tax-inclusive prices.
            val subtotal = taxes.sumOf { it.preTaxPaise }
            val amounts = discountAmounts(inputs, subtotal, ::base)
            // Replaces the bill's earlier discount rows, so applying again does not stack
            // discounts.
            q.deleteBillDiscounts(billId)
            inputs.forEachIndexed { i, d ->
                q.insertBillDiscount(billId, d.scope.name, d.targetId,
                    if (d.percent) "PERCENT" else "FLAT", d.value, amounts[i], d.reason.trim())
            }
            val total = amounts.sum()
            recalc(billId, total)
            if (audited) audit(actor, "DISCOUNT", "bill", billId, "paise=$total lines=${inputs.size} ${inputs.joinToString { it.reason }}")
            total
        }
}
