package com.pos.core.data

import com.pos.core.db.App_user
import com.pos.core.db.Bill
import com.pos.core.db.Bill_discount
import com.pos.core.db.Cash_entry
import com.pos.core.db.CustomerSummaries
import com.pos.core.db.Day_end
import com.pos.core.db.Kot
import com.pos.core.db.PaymentTotalsBetween
import com.pos.core.db.PosDatabase
import com.pos.core.domain.BillCalculator
import java.time.LocalDate

/**
 * Amounts are in paise and rates in basis points, where 10_000 means 100%. Each write runs in a
 * single transaction, so a throw rolls back all of its changes.
 */
class PosRepository(private val db: PosDatabase) {

    private val q = db.posQueries

    // ---- Delivery platform commission ----------------------------------------------------

    fun setCommissionBp(type: OrderType, bp: Long, actor: String) {
        db.transaction { setCommissionBpLambda0(type, bp, this@PosRepository, actor, this) }
    }

    // Commission on the bill total, from basis points, rounded half up.
    fun commissionPaise(bill: Bill): Long =
        (bill.total_paise * bill.commission_bp + 5_000) / 10_000

    /** Period totals of paid bills per channel. */
    fun channelTotals(from: LocalDate, to: LocalDate): List<ChannelTotal> {
        val start = dayRange(from).first
        // One past the last instant of the `to` day, so the whole final day is included.
        val endExcl = dayRange(to).last + 1
        val paid = q.billsBetween(start, endExcl).executeAsList()
            .filter { it.status == "PAID" }
            .groupBy { OrderType.of(it.order_type) }
        // Maps over every OrderType so channels with no paid bills still appear, with zero totals.
        return OrderType.entries.map { t ->
            val bills = paid[t].orEmpty()
            // Commission is rounded per bill and then summed, so it can differ from rounding the
            // channel total once.
            ChannelTotal(t, bills.size.toLong(), bills.sumOf { it.total_paise }, bills.sumOf { commissionPaise(it) })
        }
    }

    // ---- Delivery charges & container fee --------------------------------------------------

    /** Sets the bill's delivery and container charges. */
    fun setCharges(billId: Long, deliveryPaise: Long, containerPaise: Long, actor: String) {
        db.transaction { setChargesLambda0(this@PosRepository, billId, deliveryPaise, containerPaise, actor, this) }
    }

    /** Applies the given discounts to the bill. */
    fun applyDiscounts(billId: Long, inputs: List<DiscountInput>, actor: String, audited: Boolean = true): Long =
        db.transactionWithResult {
            applyDiscountsLambda0(this@PosRepository, billId, inputs, audited, actor, this)
        }

    /** Total discount the given inputs would produce on the bill, without saving it. */
    fun previewDiscount(billId: Long, inputs: List<DiscountInput>): Long {
        val items = billItems(billId)
        val lines = items.map { toLine(it) }
        val taxes = BillCalculator.lineTaxes(lines)
        // Maps each bill item id to its menu item's category, one query per item; executeAsOne
        // throws unless exactly one row comes back.
        val menuItems = items.associate { bi -> bi.id to q.menuItemById(bi.menu_item_id).executeAsOne().category_id }
        // Pre-tax base a discount applies to: its category's lines, its line, or the whole bill.
        val base: (DiscountInput) -> Long = { d ->
            val lineIds = when {
                d.categoryId != null -> items.filter { menuItems[it.id] == d.categoryId }.map { it.id }
                // A category takes precedence over a single line when both are set.
                d.billItemId != null -> listOfNotNull(d.billItemId)
                else -> items.map { it.id }
            }
            taxes.filter { it.lineId in lineIds }.sumOf { it.preTaxPaise }
        }
        // The cap is the pre-tax sum of every line, not the discounted base.
        return discountAmounts(inputs, taxes.sumOf { it.preTaxPaise }, base).sum()
    }

    /** Per-rule discount amounts (paise) in input order, each capped by its base and the subtotal still left. */
    private fun discountAmounts(inputs: List<DiscountInput>, subtotal: Long, base: (DiscountInput) -> Long): List<Long> {
        // Starts at the whole pre-tax subtotal, so input order decides which rules get clipped.
        var left = subtotal
        return inputs.map { d ->
            val b = base(d)
            // Percent values are basis points, rounded half up: a base of 12345 paise at 1000 bp
            // gives (12345 × 1000 + 5000) / 10000 = 1235.
            val amt = if (d.percent) (b * d.value + 5_000) / 10_000 else d.value
            // Each rule is capped by its own base and by what is left of the subtotal, so earlier
            // inputs take priority and the total never exceeds the subtotal.
            val applied = minOf(amt, b, left)
            left -= applied
            applied
        }
    }

    fun billDiscounts(billId: Long): List<Bill_discount> =
        q.billDiscounts(billId).executeAsList()

    // ---- Complimentary ---------------------------------------------------------------------

    fun setComplimentary(billId: Long, on: Boolean, reason: String, actor: String) {
        db.transaction { setComplimentaryLambda0(this@PosRepository, billId, on, reason, actor, this) }
    }

    // ---- Per-operator discount ceiling ----------------------------------------------------

    fun maxDiscountBp(user: App_user): Long =
        if (Role.valueOf(user.role) >= Role.MANAGER) 10_000L else user.max_discount_bp

    fun setUserMaxDiscount(userId: Long, bp: Long, actor: String) {
        db.transaction { setUserMaxDiscountLambda0(bp, this@PosRepository, userId, actor, this) }
    }

    // ---- Table transfer --------------------------------------------------------------------

    /** Moves the bill to another table. */
    fun moveTable(billId: Long, toTableId: Long, actor: String) {
        db.transaction { moveTableLambda0(this@PosRepository, billId, toTableId, actor, this) }
    }

    // ---- Item images -----------------------------------------------------------------------

    fun setItemImage(menuItemId: Long, name: String?, actor: String) {
        db.transaction { setItemImageLambda0(name, this@PosRepository, menuItemId, actor, this) }
    }

    /** Names of all assigned menu item images. */
    fun menuImages(): List<String> =
        q.menuImages().executeAsList().filterNotNull()

    /** Mark an item open-priced or back to fixed. */
    fun setOpenPrice(menuItemId: Long, open: Boolean, actor: String) {
        db.transaction { setOpenPriceLambda0(this@PosRepository, open, menuItemId, actor, this) }
    }

    // ---- Cash drawer & days ----------------------------------------------------------------

    fun addCashEntry(type: CashEntryType, amountPaise: Long, note: String, actor: String) {
        db.transaction {
            addCashEntryLambda0(amountPaise, type, note, this@PosRepository, actor, this)
        }
    }

    fun cashEntries(date: LocalDate): List<Cash_entry> {
        val r = dayRange(date)
        // The end bound is exclusive, so the day's last instant is included.
        return q.cashEntriesBetween(r.first, r.last + 1).executeAsList()
    }

    fun paymentTotals(date: LocalDate): List<PaymentTotalsBetween> {
        val r = dayRange(date)
        return q.paymentTotalsBetween(r.first, r.last + 1).executeAsList()
    }

    fun cashSummary(date: LocalDate): CashSummary {
        // Sums amounts per entry type; a type with no entries falls back to zero below.
        val entries = cashEntries(date).groupBy { it.type }
            .mapValues { e -> e.value.sumOf { it.amount_paise } }
        // Cash collected on the day: cash payments plus cash advances received.
        val cashSales = paymentTotals(date).filter { it.mode == "CASH" }.sumOf { it.total }
        // A missing CASH entry in the advances counts as zero.
        val cash = cashSales + (advanceReceivedOn(date)[PaymentMode.CASH] ?: 0L)
        val r = dayRange(date)
        // Adds the tips of every paid bill that day, whatever its payment mode.
        val cashTips = q.billsBetween(r.first, r.last + 1).executeAsList()
            .filter { it.status == "PAID" }
            .sumOf { it.tip_paise }
        return CashSummary(
            cash,
            entries["TOPUP"] ?: 0L,
            entries["EXPENSE"] ?: 0L,
            entries["WITHDRAWAL"] ?: 0L,
            cashTips,
        )
    }

    fun closeDay(date: LocalDate, countedCashPaise: Long?, note: String, actor: String) {
        db.transaction { closeDayLambda0(this@PosRepository, date, actor, countedCashPaise, note, this) }
    }

    fun dayEndHistory(limit: Long = 60): List<Day_end> = q.dayEnds(limit).executeAsList()

    /**
     * Looks up the day-end row by the ISO date text, for example 2024-01-31 as yyyy-MM-dd.
     */
    fun dayEnd(date: LocalDate): Day_end? = q.dayEndFor(date.toString()).executeAsOneOrNull()

    fun customerSummaries(): List<CustomerSummaries> =
        q.customerSummaries().executeAsList()

    fun setCustomerGstin(customerId: Long, gstin: String, actor: String) {
        db.transaction { setCustomerGstinLambda0(gstin, this@PosRepository, customerId, actor, this) }
    }

    fun kots(billId: Long): List<Kot> = q.kotsForBill(billId).executeAsList()

    fun cancelBill(billId: Long, reason: String, actor: String) {
        db.transaction { cancelBillLambda0(reason, this@PosRepository, billId, actor, this) }
    }

}

/**
 * The Bp fields are basis points, where 10_000 means 100%.
 */
data class BillLine(
    val lineId: Long,
    val menuItemId: Long,
    val itemName: String,
    val qty: Long,
    val unitPricePaise: Long,
    val taxGstBp: Long,
    val isVat: Boolean,
    val promoPercentBp: Long,
    val markupBp: Long,
)

/** Per-channel period totals. */
data class ChannelTotal(
    val type: OrderType,
    val bills: Long,
    val salePaise: Long,
    val commissionPaise: Long,
)
