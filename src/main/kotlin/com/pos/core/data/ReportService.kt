/*
 * Turns stored bills, bill lines, payments, KOTs, stock entries and audit rows into tabular Report
 * values, one shape per ReportId. build turns an inclusive date range into a millisecond window
 * from repo.dayRange, then hands it to one private builder. Each builder reads through the
 * generated queries in q or a PosRepository call, filters by status string, groups and sums, and
 * returns a Column list with rows of Any? whose positions must match those columns. Money is in
 * paise, tax rates in basis points, and stock quantities in milli units. The service keeps no
 * mutable state, so builders can be called in any order.
 */
package com.pos.core.data

import com.pos.core.db.Bill
import com.pos.core.db.PosDatabase
import com.pos.core.domain.BillCalculator
import com.pos.core.domain.BillLine
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs

/** Builds every [ReportId] report from the stored ledger. */
class ReportService(
    db: PosDatabase,
    private val repo: PosRepository,
    private val zone: ZoneId = ZoneId.of("Asia/Kolkata"),
) {
    /**
     * Generated query object; every direct SQL read in this class goes through it.
     */
    private val q = db.posQueries

    /**
     * Start is the first value of the from day's range, and end is one past the last value of the
     * to day's range, so the to day is fully covered. Example: from = to = one day gives a window
     * spanning exactly that business day.
     */
    fun build(id: ReportId, from: LocalDate, to: LocalDate): Report {
        // A same-day range passes; an end before the start throws IllegalArgumentException before
        // any query runs.
        require(!to.isBefore(from)) { "end date is before start date" }
        val start = repo.dayRange(from).first
        val end = repo.dayRange(to).last + 1
        return when (id) {
            ReportId.SUMMARY -> summary(start, end)
            ReportId.ITEM_SALES -> itemSales(start, end, null)
            // Same rows as ITEM_SALES, cut to the 10 highest amounts.
            ReportId.TOP_ITEMS -> itemSales(start, end, 10)
            ReportId.CATEGORY_SALES -> categorySales(start, end)
            ReportId.PAYMENT_MODES -> paymentModes(start, end)
            ReportId.ORDER_TYPES ->
                groupBills(id, ColumnKey.ORDER_TYPE, start, end) { it.order_type }
            ReportId.HOURLY_SALES ->
                groupBills(id, ColumnKey.HOUR, start, end) {
                    // Hour in the service's zone, padded to two digits (9 becomes "09:00") so the
                    // string sort in groupBills puts hours in clock order.
                    Instant.ofEpochMilli(it.created_at).atZone(zone).hour.let { h -> "%02d:00".format(h) }
                }
            ReportId.DAY_WISE_SALES ->
                groupBills(id, ColumnKey.DATE, start, end) { repo.businessDayOf(it.created_at).toString() }
            ReportId.TABLE_SALES -> {
                // The id-to-name map is built once, outside the per-bill lambda.
                val names = repo.allTables().associate { it.id to it.name }
                // A bill with no table_id, or with an id missing from the map, is grouped under
                // its order_type string.
                groupBills(id, ColumnKey.TABLE, start, end) { b ->
                    b.table_id?.let { names[it] } ?: b.order_type
                }
            }
            ReportId.CASHIER_SALES ->
                groupBills(id, ColumnKey.USER, start, end) { it.created_by }
            ReportId.GST -> gst(start, end)
            ReportId.DISCOUNTS -> discounts(start, end)
            ReportId.CANCELLED_BILLS -> cancelled(start, end)
            ReportId.VOID_ITEMS -> voids(start, end)
            ReportId.KOTS -> kots(start, end)
            // Stock and channel sales take calendar dates, not the millisecond window, because the
            // repository works per day.
            ReportId.STOCK -> stock(from, to)
            // Low stock looks only at the range's last day.
            ReportId.LOW_STOCK -> lowStock(to)
            ReportId.PURCHASES ->
                stockEntries(id, start, end, setOf(StockEntryType.PURCHASE, StockEntryType.OPENING))
            ReportId.WASTAGE -> stockEntries(id, start, end, setOf(StockEntryType.WASTAGE))
            ReportId.AUDIT_LOG -> audit(start, end)
            ReportId.WAITER_SALES -> waiterSales(start, end)
            ReportId.TIPS -> tips(start, end)
            ReportId.CHANNEL_SALES -> channelSales(from, to)
            // Food cost and vendor dues ignore the date range entirely.
            ReportId.FOOD_COST -> foodCost()
            ReportId.VENDOR_DUES -> vendorDues()
            ReportId.GST_B2B -> gstB2b(start, end)
            ReportId.GST_HSN -> gstHsn(start, end)
        }
    }

    // --- shared queries ---
    private fun bills(start: Long, end: Long) = q.billsBetween(start, end).executeAsList()
    /**
     * Status is compared as an exact string; any other status is dropped.
     */
    private fun paidBills(start: Long, end: Long) = bills(start, end).filter { it.status == "PAID" }

    /**
     * Bills are fetched once, then split by status in memory.
     */
    private fun summary(start: Long, end: Long): Report {
        val all = bills(start, end)
        val paid = all.filter { it.status == "PAID" }
        val cancelled = all.filter { it.status == "CANCELLED" }
        // Money rows are summed over paid bills only; the cancelled rows
        // cover cancelled bills. Counts are listed in COUNT_METRICS.
        val net = paid.sumOf { it.total_paise }
        // Every value goes into the MONEY column, even counts. AVG_BILL uses integer division and
        // truncates, so 10001 over 2 bills gives 5000; with no paid bills it is 0, avoiding
        // division by zero. COMPLIMENTARY counts bills flagged 1, not an amount.
        return Report(
            ReportId.SUMMARY,
            listOf(Column(ColumnKey.METRIC, CellType.TEXT), Column(ColumnKey.VALUE, CellType.MONEY)),
            listOf(
                listOf(Metric.BILLS, paid.size.toLong()),
                listOf(Metric.GROSS_SALES, paid.sumOf { it.subtotal_paise }),
                listOf(Metric.DISCOUNT, paid.sumOf { it.discount_paise }),
                listOf(Metric.TAXABLE, paid.sumOf {
                    // Example: subtotal 10000, discount 1000, delivery 500, container 0 gives
                    // taxable 9500.
                    it.subtotal_paise - it.discount_paise +
                        it.delivery_charge_paise + it.container_charge_paise
                }),
                listOf(Metric.TAX, paid.sumOf { it.tax_paise }),
                listOf(Metric.ROUND_OFF, paid.sumOf { it.round_off_paise }),
                listOf(Metric.NET_SALES, net),
                listOf(Metric.AVG_BILL, if (paid.isEmpty()) 0L else net / paid.size),
                listOf(Metric.CANCELLED_BILLS, cancelled.size.toLong()),
                listOf(Metric.CANCELLED_AMOUNT, cancelled.sumOf { it.total_paise }),
                listOf(Metric.GUESTS, paid.sumOf { it.covers }),
                listOf(Metric.CHARGES, paid.sumOf { it.delivery_charge_paise + it.container_charge_paise }),
                listOf(Metric.TIPS, paid.sumOf { it.tip_paise }),
                listOf(Metric.WAIVED, paid.sumOf { it.waived_paise }),
                listOf(Metric.COMPLIMENTARY, paid.count { it.complimentary == 1L }.toLong()),
            ),
        )
    }

    /**
     * Paid bills are keyed by waiter name, so two waiters with the same name share a row. Bills
     * with no waiter, or an unknown waiter id, fall under NO_WAITER. The sorted map orders rows by
     * name.
     */
    private fun waiterSales(start: Long, end: Long): Report {
        val names = repo.allWaiters().associate { it.id to it.name }
        val rows = paidBills(start, end)
            .groupBy { b -> b.waiter_id?.let { names[it] } ?: NO_WAITER }
            .toSortedMap()
            .map { (w, bs) -> listOf<Any?>(w, bs.size.toLong(), bs.sumOf { it.covers }, bs.sumOf { it.total_paise }) }
        return Report(
            ReportId.WAITER_SALES,
            listOf(
                Column(ColumnKey.WAITER, CellType.TEXT),
                Column(ColumnKey.BILLS, CellType.INT),
                Column(ColumnKey.COVERS, CellType.INT),
                Column(ColumnKey.AMOUNT, CellType.MONEY),
            ),
            rows,
        )
    }

    /** Bills, gross, commission and net per order channel. */
    private fun channelSales(from: LocalDate, to: LocalDate): Report {
        // Totals are computed by the repository for the dates; this only reshapes each entry into
        // a row, in the order returned.
        val rows = repo.channelTotals(from, to).map {
            listOf<Any?>(it.type.name, it.bills, it.grossPaise, it.commissionPaise, it.netPaise)
        }
        return Report(
            ReportId.CHANNEL_SALES,
            listOf(
                Column(ColumnKey.ORDER_TYPE, CellType.TEXT),
                Column(ColumnKey.BILLS, CellType.INT),
                Column(ColumnKey.AMOUNT, CellType.MONEY),
                Column(ColumnKey.COMMISSION, CellType.MONEY),
                Column(ColumnKey.NET, CellType.MONEY),
            ),
            rows,
        )
    }

    /** Tips collected per waiter on paid bills that carry a tip. */
    private fun tips(start: Long, end: Long): Report {
        // Same waiter keying as waiterSales.
        val names = repo.allWaiters().associate { it.id to it.name }
        // Tipless bills are dropped before grouping, so waiters with no tips get no row and BILLS
        // counts only tipped bills.
        val rows = paidBills(start, end)
            .filter { it.tip_paise > 0 }
            .groupBy { b -> b.waiter_id?.let { names[it] } ?: NO_WAITER }
            .toSortedMap()
            .map { (w, bs) -> listOf<Any?>(w, bs.size.toLong(), bs.sumOf { it.tip_paise }) }
        return Report(
            ReportId.TIPS,
            listOf(
                Column(ColumnKey.WAITER, CellType.TEXT),
                Column(ColumnKey.BILLS, CellType.INT),
                Column(ColumnKey.AMOUNT, CellType.MONEY),
            ),
            rows,
        )
    }

    /**
     * Keeps only ACTIVE lines on PAID bills, so void lines never reach item, category or GST
     * totals.
     */
    private fun paidLines(start: Long, end: Long) =
        q.itemsForBillsBetween(start, end).executeAsList()
            .filter { it.bill_status == "PAID" && it.status == "ACTIVE" }

    /**
     * Only this one line is passed and no bill discount is given, unlike gst and gstHsn. So
     * amounts here are pre-tax line values, with tax stripped from tax-inclusive prices.
     */
    private fun lineValue(unitPrice: Long, qty: Long, taxRateBp: Long, includesTax: Long) =
        BillCalculator.lineTaxes(
            listOf(BillLine(unitPrice, qty, taxRateBp, includesTax == 1L)),
        ).single().preTaxPaise

    /**
     * Lines are grouped by their name_snapshot text, not by item id. Rows are sorted by amount,
     * high to low, and the stable sort keeps grouping order for ties.
     */
    private fun itemSales(start: Long, end: Long, limit: Int?): Report {
        val sorted = paidLines(start, end)
            .groupBy { it.name_snapshot }
            .map { (name, lines) ->
                Triple(name, lines.sumOf { it.qty },
                    lines.sumOf { lineValue(it.unit_price_paise, it.qty, it.tax_rate_bp, it.price_includes_tax) })
            }
            .sortedByDescending { it.third }
        // take returns every row when fewer than the limit exist.
        val taken = if (limit != null) sorted.take(limit) else sorted
        val rows = taken.map { listOf<Any?>(it.first, it.second, it.third) }
        return Report(
            if (limit == null) ReportId.ITEM_SALES else ReportId.TOP_ITEMS,
            listOf(
                Column(ColumnKey.ITEM, CellType.TEXT),
                Column(ColumnKey.QTY, CellType.INT),
                Column(ColumnKey.AMOUNT, CellType.MONEY),
            ),
            rows,
        )
    }

    private fun categorySales(start: Long, end: Long): Report {
        val names = repo.allCategories().associate { it.id to it.name }
        // Lines whose category id has no name all merge into one row keyed by an empty string.
        val rows = paidLines(start, end)
            .groupBy { names[it.category_id] ?: "" }
            .map { (cat, lines) ->
                val qty = lines.sumOf { it.qty }
                // Same pre-tax valuation as itemSales, so category totals and item totals agree.
                val net = lines.sumOf { lineValue(it.unit_price_paise, it.qty, it.tax_rate_bp, it.price_includes_tax) }
                listOf<Any?>(cat, qty, net)
            }
            .sortedByDescending { it[2] as Long }
        return Report(
            ReportId.CATEGORY_SALES,
            listOf(
                Column(ColumnKey.CATEGORY, CellType.TEXT),
                Column(ColumnKey.QTY, CellType.INT),
                Column(ColumnKey.AMOUNT, CellType.MONEY),
            ),
            rows,
        )
    }

    /**
     * Only payments on PAID bills count. BILLS is the number of distinct bill ids, so a bill paid
     * twice by the same mode counts once, while a bill split across modes counts in each mode.
     */
    private fun paymentModes(start: Long, end: Long): Report {
        val rows = q.paymentsBetween(start, end).executeAsList()
            .filter { it.bill_status == "PAID" }
            .groupBy {
                // Example: mode "CARD" with gateway "G" becomes "CARD · G"; a blank gateway leaves
                // just "CARD".
                if (it.gateway.isBlank()) it.mode else "${it.mode}$GATEWAY_SEPARATOR${it.gateway}"
            }
            .map { (mode, ps) ->
                listOf<Any?>(mode, ps.map { it.bill_id }.distinct().size.toLong(), ps.sumOf { it.amount_paise })
            }
            .filter { it[2] as Long != 0L }
            .sortedByDescending { it[2] as Long }
        // Groups whose amounts net to zero have already been dropped; rows are ordered by amount,
        // high to low.
        return Report(
            ReportId.PAYMENT_MODES,
            listOf(
                Column(ColumnKey.MODE, CellType.TEXT),
                Column(ColumnKey.BILLS, CellType.INT),
                Column(ColumnKey.AMOUNT, CellType.MONEY),
            ),
            rows,
        )
    }

    /** Bill count and amount per key — shared by order-type, hourly, day-wise, table and cashier sales. */
    private fun groupBills(
        id: ReportId, key: ColumnKey, start: Long, end: Long,
        keyOf: (Bill) -> String,
    ): Report {
        // Rows follow the natural string order of the keys; each holds the bill count and the sum
        // of total_paise.
        val rows = paidBills(start, end)
            .groupBy(keyOf)
            .toSortedMap()
            .map { (k, bs) -> listOf<Any?>(k, bs.size.toLong(), bs.sumOf { it.total_paise }) }
        return Report(
            id,
            listOf(
                Column(key, CellType.TEXT),
                Column(ColumnKey.BILLS, CellType.INT),
                Column(ColumnKey.AMOUNT, CellType.MONEY),
            ),
            rows,
        )
    }

    /**
     * Builds one row per menu item, or per size when sizes exist, that has a recipe. Cost adds
     * quantity per unit times the latest unit cost divided by 1000, truncated per ingredient.
     * Example: 250 × 40000 / 1000 = 10000. Food cost in basis points is cost × 10000 / price, so
     * cost 10000 at price 40000 gives 2500. Rows are sorted by that ratio, high to low.
     */
    private fun foodCost(): Report {
        val costs = repo.latestUnitCosts()
        val stockNames = repo.inventoryItems().associate { it.id to it.name }
        val rows = ArrayList<List<Any?>>()
        for (item in repo.menuItems()) {
            // An item with no variants is costed once at its own price; otherwise once per
            // variant.
            val sizes = repo.options(item.id).variants
            // (label, variant_id, price) — recipes attach per size, so each size is its own row.
            val targets = if (sizes.isEmpty()) listOf(Triple(item.name, null as Long?, item.price_paise))
                else sizes.map { Triple("${item.name} (${it.name})", it.id, it.price_paise) }
            for ((name, variantId, price) in targets) {
                val use = repo.recipeUse(item.id, variantId)
                // Items or sizes without a recipe are left out rather than shown at zero cost.
                if (use.isEmpty()) continue
                var cost = 0L
                for ((stock, qtyPerUnit) in use) {
                    // A missing rate counts as 0, so that ingredient adds nothing and is named in
                    // the note instead.
                    cost += qtyPerUnit * (costs[stock] ?: 0L) / 1000
                }
                // Ingredients whose id is not among inventoryItems are silently left out of the
                // note.
                val noRate = use.keys.filter { (costs[it] ?: 0L) == 0L }.mapNotNull { stockNames[it] }
                rows += listOf<Any?>(
                    name, price, cost,
                    if (price > 0) cost * 10_000L / price else 0L, // bp of price
                    if (noRate.isEmpty()) "" else "no rate: ${noRate.joinToString()}",
                )
            }
        }
        return Report(
            ReportId.FOOD_COST,
            listOf(
                Column(ColumnKey.ITEM, CellType.TEXT),
                Column(ColumnKey.PRICE, CellType.MONEY),
                Column(ColumnKey.COST, CellType.MONEY),
                Column(ColumnKey.FOOD_COST, CellType.PERCENT_BP),
                Column(ColumnKey.NOTE, CellType.TEXT),
            ),
            rows.sortedByDescending { it[3] as Long },
        )
    }

    /**
     * Totals come ready-made from the repository; the date range is not applied.
     */
    private fun vendorDues(): Report {
        val rows = repo.vendorTotals().map {
            listOf<Any?>(it.vendor.name, it.purchasedPaise, it.paidPaise, it.duePaise)
        }
        return Report(
            ReportId.VENDOR_DUES,
            listOf(
                Column(ColumnKey.VENDOR, CellType.TEXT),
                Column(ColumnKey.PURCHASED, CellType.MONEY),
                Column(ColumnKey.PAID, CellType.MONEY),
                Column(ColumnKey.DUE, CellType.MONEY),
            ),
            rows,
        )
    }

    /**
     * A paid bill yields a row only if it has a customer_id, that customer is found, and its GSTIN
     * is non-blank.
     */
    private fun gstB2b(start: Long, end: Long): Report {
        val rows = paidBills(start, end).mapNotNull { b ->
            val customer = b.customer_id?.let { repo.customer(it) } ?: return@mapNotNull null
            if (customer.gstin.isBlank()) return@mapNotNull null
            // Same taxable formula as the summary's TAXABLE row.
            val taxable = b.subtotal_paise - b.discount_paise +
                b.delivery_charge_paise + b.container_charge_paise
            // CGST is the floored half and SGST the remainder, so 101 paise splits into 50 and 51
            // and the halves always add up to the tax.
            listOf<Any?>(
                b.bill_no.toString(), repo.businessDayOf(b.created_at).toString(),
                customer.name, customer.gstin,
                taxable, b.tax_paise / 2, b.tax_paise - b.tax_paise / 2, b.total_paise,
            )
        }
        return Report(
            ReportId.GST_B2B,
            listOf(
                Column(ColumnKey.BILL_NO, CellType.TEXT),
                Column(ColumnKey.DATE, CellType.TEXT),
                Column(ColumnKey.CUSTOMER, CellType.TEXT),
                Column(ColumnKey.GSTIN, CellType.TEXT),
                Column(ColumnKey.TAXABLE, CellType.MONEY),
                Column(ColumnKey.CGST, CellType.MONEY),
                Column(ColumnKey.SGST, CellType.MONEY),
                Column(ColumnKey.TOTAL, CellType.MONEY),
            ),
            rows,
        )
    }

    /**
     * Groups taxed lines by HSN code and rate. Unlike gst, delivery and container charges are not
     * added here.
     */
    private fun gstHsn(start: Long, end: Long): Report {
        val lines = paidLines(start, end)
        // Discounts are looked up by bill id; a bill missing from this map is taxed with no
        // discount.
        val discounts = paidBills(start, end).associate { it.id to it.discount_paise }
        // (hsn, rate) → qty, taxable, tax
        val acc = sortedMapOf<Pair<String, Long>, LongArray>(compareBy({ it.first }, { it.second }))
        for ((billId, billLines) in lines.groupBy { it.bill_id }) {
            // All of a bill's lines go in together with its discount, so each line's taxable value
            // and tax follow BillCalculator's treatment of that discount.
            val taxes = BillCalculator.lineTaxes(
                billLines.map {
                    BillLine(it.unit_price_paise, it.qty, it.tax_rate_bp, it.price_includes_tax == 1L)
                },
                discounts[billId] ?: 0L,
            )
            // zip pairs each line with its result by position, which assumes lineTaxes returns one
            // result per line in input order; any extra entries on either side are dropped.
            for ((line, t) in billLines.zip(taxes)) {
                // A blank HSN is reported as "-"; the rate comes from the calculator's result, not
                // straight from the line.
                val key = (line.hsn.ifBlank { "-" }) to t.taxRateBp
                val a = acc.getOrPut(key) { LongArray(3) }
                // Array slots: 0 is quantity, 1 is taxable, 2 is tax.
                a[0] += line.qty; a[1] += t.taxablePaise; a[2] += t.taxPaise
            }
        }
        // Same floor-and-remainder CGST and SGST split as gstB2b.
        val rows = acc.map { (k, a) ->
            listOf<Any?>(k.first, k.second, a[0], a[1], a[2] / 2, a[2] - a[2] / 2, a[2])
        }
        return Report(
            ReportId.GST_HSN,
            listOf(
                Column(ColumnKey.HSN, CellType.TEXT),
                Column(ColumnKey.TAX_RATE, CellType.PERCENT_BP),
                Column(ColumnKey.QTY, CellType.INT),
                Column(ColumnKey.TAXABLE, CellType.MONEY),
                Column(ColumnKey.CGST, CellType.MONEY),
                Column(ColumnKey.SGST, CellType.MONEY),
                Column(ColumnKey.TAX, CellType.MONEY),
            ),
            rows,
        )
    }

    /**
     * GST slabs aggregated from line items with [BillCalculator], each bill's
     * lines taxed together with that bill's discount. CGST and SGST are the
     * half-split of the tax.
     */
    private fun gst(start: Long, end: Long): Report {
        // taxable and tax pooled by rate.
        val perRate = paidLines(start, end).groupBy { it.bill_id }.let { byBill ->
            val discounts = paidBills(start, end).associate { it.id to it.discount_paise }
            // Insertion order does not matter here because the rows are sorted by rate later.
            val acc = LinkedHashMap<Long, LongArray>() // rate → [taxable, tax]
            for ((billId, lines) in byBill) {
                // Each bill is taxed separately, so rounding happens per bill before pooling.
                val taxes = BillCalculator.lineTaxes(
                    lines.map {
                        BillLine(it.unit_price_paise, it.qty, it.tax_rate_bp, it.price_includes_tax == 1L)
                    },
                    discounts[billId] ?: 0L,
                )
                // Lines at the same rate from different bills add into one bucket.
                for (t in taxes) {
                    val a = acc.getOrPut(t.taxRateBp) { LongArray(2) }
                    a[0] += t.taxablePaise
                    a[1] += t.taxPaise
                }
            }
            // Delivery and container charges are pooled at 5% whenever GST applies.
            for (b in paidBills(start, end)) {
                // Charges are taken from every paid bill in the window, whether or not it has
                // active lines.
                val charges = b.delivery_charge_paise + b.container_charge_paise
                // gstMode is read once per bill. In NONE mode charges are left out of the report
                // entirely.
                if (charges > 0L && repo.gstMode() != GstMode.NONE) {
                    // Charges share the bucket of any item rate equal to DEFAULT_CHARGES_TAX_BP.
                    val a = acc.getOrPut(BillCalculator.DEFAULT_CHARGES_TAX_BP) { LongArray(2) }
                    a[0] += charges
                    // chargesTax is applied per bill, so rounding happens per bill, not on the
                    // pooled sum.
                    a[1] += BillCalculator.chargesTax(charges)
                }
            }
            acc
        }
        // Rows run from the lowest to the highest rate; CGST is the floored half, SGST takes any
        // odd paisa.
        val rows = perRate.toSortedMap().map { (rate, a) ->
            val cgst = a[1] / 2
            listOf<Any?>(rate, a[0], cgst, a[1] - cgst, a[1])
        }
        return Report(
            ReportId.GST,
            listOf(
                Column(ColumnKey.TAX_RATE, CellType.PERCENT_BP),
                Column(ColumnKey.TAXABLE, CellType.MONEY),
                Column(ColumnKey.CGST, CellType.MONEY),
                Column(ColumnKey.SGST, CellType.MONEY),
                Column(ColumnKey.TAX, CellType.MONEY),
            ),
            rows,
        )
    }

    /**
     * One row per paid bill with a positive discount, in query order; TIME holds the raw
     * created_at millis.
     */
    private fun discounts(start: Long, end: Long): Report {
        val rows = paidBills(start, end)
            .filter { it.discount_paise > 0 }
            .map { b ->
                listOf<Any?>(b.bill_no, b.created_at, b.created_by, b.discount_paise, b.total_paise)
            }
        return Report(
            ReportId.DISCOUNTS,
            listOf(
                Column(ColumnKey.BILL_NO, CellType.INT),
                Column(ColumnKey.TIME, CellType.TIME),
                Column(ColumnKey.USER, CellType.TEXT),
                Column(ColumnKey.DISCOUNT, CellType.MONEY),
                Column(ColumnKey.TOTAL, CellType.MONEY),
            ),
            rows,
        )
    }

    /**
     * Cancelled bills are taken from all bills in the window. A missing cancel time falls back to
     * the creation time, and a missing user or reason shows as an empty string.
     */
    private fun cancelled(start: Long, end: Long): Report {
        val rows = bills(start, end)
            .filter { it.status == "CANCELLED" }
            .map { b ->
                listOf<Any?>(
                    b.bill_no, b.cancelled_at ?: b.created_at,
                    b.cancelled_by ?: "", b.cancel_reason ?: "", b.total_paise,
                )
            }
        return Report(
            ReportId.CANCELLED_BILLS,
            listOf(
                Column(ColumnKey.BILL_NO, CellType.INT),
                Column(ColumnKey.TIME, CellType.TIME),
                Column(ColumnKey.USER, CellType.TEXT),
                Column(ColumnKey.REASON, CellType.TEXT),
                Column(ColumnKey.TOTAL, CellType.MONEY),
            ),
            rows,
        )
    }

    /**
     * Void lines are listed whatever their bill's status. The amount is qty × unit price, with no
     * tax or discount applied, so 2 × 15000 gives 30000.
     */
    private fun voids(start: Long, end: Long): Report {
        val rows = q.itemsForBillsBetween(start, end).executeAsList()
            .filter { it.status == "VOID" }
            .map {
                listOf<Any?>(
                    it.bill_no, it.name_snapshot, it.qty,
                    it.qty * it.unit_price_paise, it.void_reason ?: "",
                )
            }
        return Report(
            ReportId.VOID_ITEMS,
            listOf(
                Column(ColumnKey.BILL_NO, CellType.INT),
                Column(ColumnKey.ITEM, CellType.TEXT),
                Column(ColumnKey.QTY, CellType.INT),
                Column(ColumnKey.AMOUNT, CellType.MONEY),
                Column(ColumnKey.REASON, CellType.TEXT),
            ),
            rows,
        )
    }

    /**
     * One row per KOT in query order, with its bill number and creation time.
     */
    private fun kots(start: Long, end: Long): Report {
        val rows = q.kotsBetween(start, end).executeAsList()
            .map { listOf<Any?>(it.kot_no, it.bill_no, it.created_at) }
        return Report(
            ReportId.KOTS,
            listOf(
                Column(ColumnKey.KOT_NO, CellType.INT),
                Column(ColumnKey.BILL_NO, CellType.INT),
                Column(ColumnKey.TIME, CellType.TIME),
            ),
            rows,
        )
    }

    /**
     * Calls stockForDay once per day from from through to inclusive. Through build, from ≤ to
     * holds, so days is never empty and first() and last() cannot throw. Example: over three days,
     * opening comes from day one, the sums cover all three days, and closing comes from day three.
     */
    private fun stock(from: LocalDate, to: LocalDate): Report {
        // Ledger rows are per business day; an arbitrary range means summing them.
        val days = generateSequence(from) { it.plusDays(1) }
            .takeWhile { !it.isAfter(to) }
            .map { repo.stockForDay(it) }
            .toList()
        val first = days.first()
        val last = days.last()
        // Each item is matched by position across days, which relies on stockForDay returning the
        // same items in the same order every day. Opening comes from the first day and closing
        // from the last; the other columns are summed over the range, stock counts under adjustment.
        val rows = first.indices.map { i ->
            listOf<Any?>(
                first[i].item.name,
                first[i].item.unit,
                first[i].opening,
                days.sumOf { d -> d[i].inward },
                days.sumOf { d -> d[i].consumed },
                days.sumOf { d -> d[i].wastage },
                days.sumOf { d -> d[i].adjustment + d[i].countDiff },
                last[i].closing,
            )
        }
        return Report(
            ReportId.STOCK,
            listOf(
                Column(ColumnKey.ITEM, CellType.TEXT),
                Column(ColumnKey.UNIT, CellType.TEXT),
                Column(ColumnKey.OPENING, CellType.QTY),
                Column(ColumnKey.INWARD, CellType.QTY),
                Column(ColumnKey.CONSUMED, CellType.QTY),
                Column(ColumnKey.WASTAGE, CellType.QTY),
                Column(ColumnKey.ADJUSTMENT, CellType.QTY),
                Column(ColumnKey.CLOSING, CellType.QTY),
            ),
            rows,
        )
    }

    /**
     * Only items the repository marks low on that day, shown with their closing quantity and
     * threshold.
     */
    private fun lowStock(on: LocalDate): Report {
        val rows = repo.stockForDay(on)
            .filter { it.isLow }
            .map { listOf<Any?>(it.item.name, it.item.unit, it.closing, it.item.low_stock_milli) }
        return Report(
            ReportId.LOW_STOCK,
            listOf(
                Column(ColumnKey.ITEM, CellType.TEXT),
                Column(ColumnKey.UNIT, CellType.TEXT),
                Column(ColumnKey.CLOSING, CellType.QTY),
                Column(ColumnKey.LOW_LEVEL, CellType.QTY),
            ),
            rows,
        )
    }

    /**
     * Lists stock entries of the given types in query order. Entry types are compared with the
     * enum names as strings.
     */
    private fun stockEntries(
        id: ReportId, start: Long, end: Long, types: Set<StockEntryType>,
    ): Report {
        val items = repo.allInventoryItems().associateBy { it.id }
        val names = types.map { it.name }.toSet()
        val rows = q.stockEntriesBetween(start, end).executeAsList()
            .filter { it.type in names }
            .map { e ->
                val item = items[e.inventory_item_id]
                // The quantity is shown as its magnitude, so a negative qty_milli appears as a
                // positive number. An entry whose item is missing shows a blank name and unit.
                listOf<Any?>(
                    e.at, item?.name ?: "", item?.unit ?: "",
                    abs(e.qty_milli), e.note ?: "",
                )
            }
        return Report(
            id,
            listOf(
                Column(ColumnKey.TIME, CellType.TIME),
                Column(ColumnKey.ITEM, CellType.TEXT),
                Column(ColumnKey.UNIT, CellType.TEXT),
                Column(ColumnKey.QTY, CellType.QTY),
                Column(ColumnKey.NOTE, CellType.TEXT),
            ),
            rows,
        )
    }

    /**
     * The ITEM column joins entity and id, so "bill" and 42 become "bill #42"; a null detail shows
     * as an empty string.
     */
    private fun audit(start: Long, end: Long): Report {
        val rows = q.auditBetween(start, end).executeAsList()
            .map { listOf<Any?>(it.at, it.actor, it.action, it.entity + " #" + it.entity_id, it.detail ?: "") }
        return Report(
            ReportId.AUDIT_LOG,
            listOf(
                Column(ColumnKey.TIME, CellType.TIME),
                Column(ColumnKey.USER, CellType.TEXT),
                Column(ColumnKey.ACTION, CellType.TEXT),
                Column(ColumnKey.ITEM, CellType.TEXT),
                Column(ColumnKey.DETAIL, CellType.TEXT),
            ),
            rows,
        )
    }

    companion object {
        /**
         * Summary metrics whose values are counts, even though the summary's VALUE column is typed
         * MONEY.
         */
        val COUNT_METRICS = setOf(
            Metric.BILLS, Metric.CANCELLED_BILLS, Metric.GUESTS, Metric.COMPLIMENTARY,
        )
        /** Joins payment mode and gateway in the payment-modes report. */
        const val GATEWAY_SEPARATOR = " · "
        /**
         * Name used for bills with no waiter, or an unknown one, in the waiter and tips reports.
         */
        const val NO_WAITER = "-"
    }
}
