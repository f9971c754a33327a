package com.pos.core.data

import com.pos.core.db.Bill
import com.pos.core.db.PosDatabase
import com.pos.core.domain.BillCalculator
import com.pos.core.domain.BillLine
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Builds the tabular [Report]s from bills, line items, payments, stock and
 * the audit log. Grouping and totals are computed in memory.
 */
class ReportService(
    db: PosDatabase,
    private val repo: PosRepository,
    private val zone: ZoneId = ZoneId.of("Asia/Kolkata"),
) {
    private val q = db.posQueries

    fun build(id: ReportId, from: LocalDate, to: LocalDate): Report {
        // An equal start and end date is allowed and reports a single business day.
        require(!to.isBefore(from)) { "end date is before start date" }
        // Epoch-ms bounds of the business-day span; end is exclusive.
        val start = repo.dayRange(from).first
        val end = repo.dayRange(to).last + 1
        return when (id) {
            ReportId.SUMMARY -> summary(start, end)
            ReportId.ITEM_SALES -> itemSales(start, end, limit = null)
            ReportId.TOP_ITEMS -> itemSales(start, end, limit = 10)
            ReportId.CATEGORY_SALES -> categorySales(start, end)
            ReportId.PAYMENT_MODES -> paymentModes(start, end)
            ReportId.ORDER_TYPES -> groupBills(id, ColumnKey.ORDER_TYPE, start, end) { it.order_type }
            ReportId.HOURLY_SALES -> groupBills(id, ColumnKey.HOUR, start, end) {
                "%02d:00".format(Instant.ofEpochMilli(it.created_at).atZone(zone).hour)
            }
            ReportId.DAY_WISE_SALES -> groupBills(id, ColumnKey.DATE, start, end) {
                // Grouped by the repository's business day rather than the calendar date in zone.
                // ISO dates such as 2-digit months sort chronologically as text.
                repo.businessDayOf(it.created_at).toString()
            }
            ReportId.TABLE_SALES -> {
                val names = repo.allTables().associate { t -> t.id to t.name }
                groupBills(id, ColumnKey.TABLE, start, end) {
                    // Bills with no table, or whose table id has no name, are grouped under their
                    // order type.
                    it.table_id?.let(names::get) ?: it.order_type
                }
            }
            ReportId.CASHIER_SALES -> groupBills(id, ColumnKey.USER, start, end) { it.created_by }
            ReportId.GST -> gst(start, end)
            ReportId.DISCOUNTS -> discounts(start, end)
            ReportId.CANCELLED_BILLS -> cancelled(start, end)
            ReportId.VOID_ITEMS -> voids(start, end)
            ReportId.KOTS -> kots(start, end)
            // Stock and channel reports take the dates directly rather than the epoch-ms bounds.
            ReportId.STOCK -> stock(from, to)
            // Low stock looks only at the last day of the span.
            ReportId.LOW_STOCK -> lowStock(to)
            ReportId.PURCHASES -> stockEntries(id, start, end, setOf(StockEntryType.PURCHASE, StockEntryType.OPENING))
            ReportId.WASTAGE -> stockEntries(id, start, end, setOf(StockEntryType.WASTAGE))
            ReportId.AUDIT_LOG -> audit(start, end)
            ReportId.WAITER_SALES -> waiterSales(start, end)
            ReportId.TIPS -> tips(start, end)
            ReportId.CHANNEL_SALES -> channelSales(from, to)
        }
    }

    // --- shared queries ---

    private fun bills(start: Long, end: Long) = q.billsBetween(start, end).executeAsList()
    /**
     * Status is matched as exact text, so other statuses and different casing are excluded.
     */
    private fun paidBills(start: Long, end: Long) = bills(start, end).filter { it.status == "PAID" }

    private fun summary(start: Long, end: Long): Report {
        val all = bills(start, end)
        val paid = all.filter { it.status == "PAID" }
        val cancelled = all.filter { it.status == "CANCELLED" }
        // Money rows are summed over paid bills only; the cancelled rows
        // cover cancelled bills. Counts are listed in COUNT_METRICS.
        val net: Long = paid.sumOf { it.total_paise }
        val rows = listOf(
            listOf(Metric.BILLS, paid.size.toLong()),
            listOf(Metric.GROSS_SALES, paid.sumOf { it.subtotal_paise }),
            listOf(Metric.DISCOUNT, paid.sumOf { it.discount_paise }),
            listOf(
                Metric.TAXABLE,
                paid.sumOf { it.subtotal_paise - it.discount_paise + it.delivery_charge_paise + it.container_charge_paise },
            ),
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
        )
        return Report(
            ReportId.SUMMARY,
            listOf(Column(ColumnKey.METRIC, CellType.TEXT), Column(ColumnKey.VALUE, CellType.MONEY)),
            rows,
        )
    }

    private fun waiterSales(start: Long, end: Long): Report {
        val names = repo.allWaiters().associate { it.id to it.name }
        // A waiter id with no matching name falls into NO_WAITER alongside bills with no waiter.
        // Waiters sharing a name merge into one row.
        val rows = paidBills(start, end).groupBy { bill ->
            bill.waiter_id?.let(names::get) ?: NO_WAITER
        }.toSortedMap().map { (waiter, bs) ->
            listOf(waiter, bs.size.toLong(), bs.sumOf { it.covers }, bs.sumOf { it.total_paise })
        }
        return Report(
            ReportId.WAITER_SALES, listOf(
            Column(ColumnKey.WAITER, CellType.TEXT), Column(ColumnKey.BILLS, CellType.INT),
            Column(ColumnKey.COVERS, CellType.INT), Column(ColumnKey.AMOUNT, CellType.MONEY)), rows,
        )
    }

    /** Bills, gross, commission and net per order channel. */
    private fun channelSales(from: LocalDate, to: LocalDate): Report {
        val rows = repo.channelTotals(from, to).map {
            listOf(it.type.name, it.bills, it.grossPaise, it.commissionPaise, it.netPaise)
        }
        return Report(
            ReportId.CHANNEL_SALES, listOf(
            Column(ColumnKey.ORDER_TYPE, CellType.TEXT), Column(ColumnKey.BILLS, CellType.INT),
            Column(ColumnKey.AMOUNT, CellType.MONEY), Column(ColumnKey.COMMISSION, CellType.MONEY),
            Column(ColumnKey.NET, CellType.MONEY)), rows,
        )
    }

    /** Tips collected per waiter on paid bills that carry a tip. */
    private fun tips(start: Long, end: Long): Report {
        val names = repo.allWaiters().associate { it.id to it.name }
        // Only tipped bills are kept, so the bills column counts tipped bills, not all bills
        // served.
        val rows = paidBills(start, end)
            .filter { it.tip_paise > 0 }
            .groupBy { bill -> bill.waiter_id?.let(names::get) ?: NO_WAITER }
            .toSortedMap()
            .map { (waiter, bs) -> listOf(waiter, bs.size.toLong(), bs.sumOf { it.tip_paise }) }
        return Report(
            ReportId.TIPS, listOf(
            Column(ColumnKey.WAITER, CellType.TEXT), Column(ColumnKey.BILLS, CellType.INT),
            Column(ColumnKey.AMOUNT, CellType.MONEY)), rows,
        )
    }

    /**
     * Only active lines on paid bills count. Void lines and lines on cancelled or unpaid bills are
     * excluded.
     */
    private fun paidLines(start: Long, end: Long) =
        q.itemsForBillsBetween(start, end).executeAsList()
            .filter { it.bill_status == "PAID" && it.status == "ACTIVE" }

    /**
     * No bill discount is passed here, so item and category amounts are the line's own pre-tax
     * value. single() throws unless exactly one result comes back for the one line given.
     */
    private fun lineValue(unitPrice: Long, qty: Long, taxRateBp: Long, includesTax: Long) =
        BillCalculator.lineTaxes(
            listOf(BillLine(unitPrice, qty, taxRateBp, includesTax == 1L)),
        ).single().preTaxPaise

    private fun itemSales(start: Long, end: Long, limit: Int?): Report {
        val rows = paidLines(start, end)
            .groupBy { it.name_snapshot }
            .map { (name, ls) ->
                Triple(
                    name,
                    ls.sumOf { it.qty },
                    ls.sumOf { lineValue(it.unit_price_paise, it.qty, it.tax_rate_bp, it.price_includes_tax) },
                )
            }
            .sortedByDescending { it.third }
            .let { r -> if (limit != null) r.take(limit) else r }
        return Report(
            if (limit == null) ReportId.ITEM_SALES else ReportId.TOP_ITEMS,
            listOf(
                Column(ColumnKey.ITEM, CellType.TEXT),
                Column(ColumnKey.QTY, CellType.INT),
                Column(ColumnKey.AMOUNT, CellType.MONEY),
            ),
            rows.map { (name, qty, amount) -> listOf(name, qty, amount) },
        )
    }

    private fun categorySales(start: Long, end: Long): Report {
        val names = repo.allCategories().associate { it.id to it.name }
        val rows = paidLines(start, end)
            .groupBy { names[it.category_id].orEmpty() }
            .map { (cat, ls) ->
                listOf(
                    cat,
                    ls.sumOf { it.qty },
                    ls.sumOf { lineValue(it.unit_price_paise, it.qty, it.tax_rate_bp, it.price_includes_tax) },
                )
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

    private fun paymentModes(start: Long, end: Long): Report {
        val rows = q.paymentsBetween(start, end).executeAsList()
            .filter { it.bill_status == "PAID" }
            .groupBy { p ->
                if (p.gateway.isBlank()) p.mode else "${p.mode}$GATEWAY_SEPARATOR${p.gateway}"
            }
            .map { (mode, ps) ->
                listOf(mode, ps.map { it.bill_id }.distinct().size.toLong(), ps.sumOf { it.amount_paise })
            }
            .filter { (it[2] as Long) != 0L }
            .sortedByDescending { it[2] as Long }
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

    /** Count / total of paid bills grouped by a string key, ascending key order. */
    private fun groupBills(
        id: ReportId,
        key: ColumnKey,
        start: Long,
        end: Long,
        keyOf: (Bill) -> String,
    ): Report {
        // Keys sort as plain strings, so numbers that are not zero-padded would not sort
        // numerically.
        val rows = paidBills(start, end)
            .groupBy(keyOf)
            .toSortedMap()
            .map { (k, bs) -> listOf(k, bs.size.toLong(), bs.sumOf { it.total_paise }) }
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
     * GST slabs aggregated from line items with [BillCalculator], each bill's
     * lines taxed together with that bill's discount. CGST and SGST are the
     * half-split of the tax.
     */
    private fun gst(start: Long, end: Long): Report {
        val byBill = paidLines(start, end).groupBy { it.bill_id }
        val discounts = paidBills(start, end).associate { it.id to it.discount_paise }
        val perRate = mutableMapOf<Long, LongArray>() // rate bp -> [taxable, tax]
        byBill.forEach { (billId, ls) ->
            val lines = ls.map { BillLine(it.unit_price_paise, it.qty, it.tax_rate_bp, it.price_includes_tax == 1L) }
            val discount = discounts[billId] ?: 0L
            // The bill's discount is passed with all of its lines together, so the calculator
            // spreads it across them before taxing. A bill with no entry in discounts is taxed
            // with zero discount.
            BillCalculator.lineTaxes(lines, discount).forEach { t ->
                perRate.getOrPut(t.taxRateBp) { LongArray(2) }.let {
                    it[0] += t.taxablePaise
                    it[1] += t.taxPaise
                }
            }
        }
        // Delivery and container charges are booked under the 500 bp slab
        // whenever GST applies.
        paidBills(start, end).forEach { b ->
            val charges = b.delivery_charge_paise + b.container_charge_paise
            // Charges are added to the 500 bp bucket even when line items already have that rate,
            // so the row merges both. No charges are booked when the GST mode is NONE.
            if (charges > 0 && repo.gstMode() != GstMode.NONE) {
                perRate.getOrPut(500L) { LongArray(2) }.let {
                    it[0] += charges
                    it[1] += BillCalculator.chargesTax(charges)
                }
            }
        }
        val rows = perRate.toSortedMap().map { (rate, a) ->
            val tax = a[1]
            // CGST takes the floor of half the tax and SGST the remainder, so an odd paisa always
            // goes to SGST. For example, tax 105 gives CGST 52 and SGST 53.
            listOf(rate, a[0], tax / 2, tax - tax / 2, tax)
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

    private fun discounts(start: Long, end: Long): Report {
        val rows = paidBills(start, end)
            .filter { it.discount_paise > 0 }
            .map { listOf(it.bill_no, it.created_at, it.created_by, it.discount_paise, it.total_paise) }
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

    private fun cancelled(start: Long, end: Long): Report {
        val rows = bills(start, end)
            .filter { it.status == "CANCELLED" }
            .map {
                listOf(
                    it.bill_no,
                    it.cancelled_at ?: it.created_at,
                    it.cancelled_by ?: "",
                    it.cancel_reason ?: "",
                    it.total_paise,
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

    private fun voids(start: Long, end: Long): Report {
        val rows = q.itemsForBillsBetween(start, end).executeAsList()
            .filter { it.status == "VOID" }
            .map {
                // Amount is qty times unit price with no tax split. For example, 2 at 15000 paise
                // gives 30000. Voids are listed whatever the bill's status.
                listOf(it.bill_no, it.name_snapshot, it.qty, it.qty * it.unit_price_paise, it.void_reason ?: "")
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

    private fun kots(start: Long, end: Long): Report {
        val rows = q.kotsBetween(start, end).executeAsList()
            .map { listOf(it.kot_no, it.bill_no, it.created_at) }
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

    private fun stock(from: LocalDate, to: LocalDate): Report {
        // One stock sheet per day in the span: opening comes from the first
        // day, closing from the last, movements are summed over all days.
        val days: List<List<StockDayRow>> = generateSequence(from) { it.plusDays(1) }
            .takeWhile { !it.isAfter(to) }
            .map { repo.stockForDay(it) }
            .toList()

        val first = days.first()
        val last = days.last()
        // Rows are matched by index across days. This assumes every day's sheet lists the same
        // items in the same order. The list of days is never empty because build rejects an end
        // date before the start.
        val rows = first.indices.map { i ->
            val item = first[i].item
            listOf(
                item.name,
                item.unit,
                first[i].opening,
                days.sumOf { it[i].inward },
                days.sumOf { it[i].consumed },
                days.sumOf { it[i].wastage },
                days.sumOf { it[i].adjustment },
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

    private fun lowStock(on: LocalDate): Report {
        val rows = repo.stockForDay(on)
            .filter { it.isLow }
            .map { listOf(it.item.name, it.item.unit, it.closing, it.item.low_stock_milli) }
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

    private fun stockEntries(
        id: ReportId,
        start: Long,
        end: Long,
        types: Set<StockEntryType>,
    ): Report {
        val items = repo.allInventoryItems().associateBy { it.id }
        // Entry types are compared by enum name because the query rows carry the type as text.
        val names = types.map { it.name }.toSet()
        val rows = q.stockEntriesBetween(start, end).executeAsList()
            .filter { it.type in names }
            .map { e ->
                val item = items[e.inventory_item_id]
                // The sign of the quantity is dropped so entries of every type show as positive
                // amounts. An unknown item id leaves name and unit blank.
                listOf(e.at, item?.name ?: "", item?.unit ?: "", kotlin.math.abs(e.qty_milli), e.note ?: "")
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

    private fun audit(start: Long, end: Long): Report {
        val rows = q.auditBetween(start, end).executeAsList()
            .map { listOf(it.at, it.actor, it.action, "${it.entity} #${it.entity_id}", it.detail ?: "") }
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
        /** Summary metrics that are counts rather than money. */
        val COUNT_METRICS = setOf(Metric.BILLS, Metric.CANCELLED_BILLS, Metric.GUESTS, Metric.COMPLIMENTARY)

        /** Joins payment mode and gateway in the payment-modes report. */
        const val GATEWAY_SEPARATOR = " · "

        /** Row label for bills without a waiter, shared by the waiter sales
         * and tips reports. */
        const val NO_WAITER = "-"
    }
}
