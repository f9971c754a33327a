/*
 * Builds printable receipts from ticket data: kitchen order tickets, customer bills, day-close
 * summaries and printer test pages. Each builder starts a new Receipt for the paper width and
 * appends text, rows and separators in print order, ending with a cut. Timestamps arrive as epoch
 * milliseconds and are rendered in the given zone. Bill totals are read from the stored bill,
 * while per-line pre-tax amounts are recomputed with BillCalculator.lineTaxes. Private helpers
 * build order labels, format tax percentages and lay out the fixed-width item table.
 */
package com.pos.core.printing

import com.pos.core.domain.BillCalculator
import com.pos.core.domain.BillLine
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor

/**
 * Pure receipt composer: ticket model -> [Receipt] for the dumb ESC/POS writer. No Android, no
 * printer, no DAO -- every job is rendered against a given [ZoneId] (the store timezone).
 */
object Receipts {

    /**
     * Day-month-year with a 24-hour clock, shared by every builder that prints a timestamp.
     */
    private val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")
    private val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy")
    const val POWERED_BY = "Powered by ExamplePOS"

    /**
     * A void ticket replaces the KOT number header with a VOID banner and suppresses the ticket
     * note, but its lines still print. A null kotNo prints as a bare "KOT #".
     */
    fun kot(t: KotTicket, paper: PaperWidth, zone: ZoneId): Receipt {
        val r = Receipt(paper)
        if (t.void) {
            r.text("** VOID **", Align.CENTER, true, TextSize.LARGE)
        } else {
            r.text("KOT #${t.kotNo ?: ""}", Align.CENTER, true, TextSize.LARGE)
        }
        r.text(orderLabel(t.orderType, t.tableName, t.aggregatorOrderId), Align.CENTER, true, TextSize.TALL)
        r.row("Bill No: ${t.billNo}", t.at.formatTime(zone, DATE_TIME))
        // The row prints only if at least one side exists, and the missing side is an empty
        // string. For example, covers 3 with no waiter gives "Guests: 3" on the left and nothing
        // on the right.
        if (t.covers > 0 || t.waiter != null) {
            r.row(
                if (t.covers > 0) "Guests: ${t.covers}" else "",
                t.waiter?.let { "Waiter: $it" } ?: "",
            )
        }
        r.separator()
        for (l in t.lines) {
            r.text("${l.qty} x ${l.name}", bold = true, size = TextSize.TALL)
            // Both per-line notes are optional, and blank values print nothing.
            if (!l.note.isNullOrBlank()) r.text("   Reason: ${l.note}")
            if (!l.itemNote.isNullOrBlank()) r.text("   [Note] ${l.itemNote}")
        }
        r.separator()
        if (!t.note.isNullOrBlank() && !t.void) {
            r.text("Note: ${t.note}", bold = true)
            r.separator()
        }
        return r.feed(2).cut()
    }

    /**
     * The customer invoice. Totals come from the stored bill; per-line pre-tax amounts come from
     * [BillCalculator.lineTaxes], and the tax line is split into CGST/SGST when there is tax.
     */
    fun bill(t: BillTicket, paper: PaperWidth, zone: ZoneId, openDrawer: Boolean = false): Receipt {
        val r = Receipt(paper)
        val b = t.bill
        // Cancellation is detected by an exact match on the stored status string.
        val cancelled = b.status == "CANCELLED"

        if (cancelled) r.text("** CANCELLED **", Align.CENTER, true, TextSize.LARGE)
        if (t.duplicate) r.text("DUPLICATE", Align.CENTER, true, TextSize.TALL)

        val o = t.outlet
        if (o.name.isNotBlank()) r.text(o.name, Align.CENTER, true, TextSize.TALL)
        if (o.address.isNotBlank()) r.text(o.address, Align.CENTER)
        if (o.phone.isNotBlank()) r.text("Ph: ${o.phone}", Align.CENTER)
        // GST identifiers are printed only when they actually exist.
        if (o.gstin.isNotBlank()) r.text("GSTIN: ${o.gstin}", Align.CENTER)
        if (o.fssai.isNotBlank()) r.text("FSSAI: ${o.fssai}", Align.CENTER)
        r.separator()

        // The title is "BILL" only when the outlet has no GSTIN and the stored tax is zero or
        // less. Any GSTIN or positive tax makes it "TAX INVOICE".
        val title = if (o.gstin.isBlank() && b.tax_paise <= 0) "BILL" else "TAX INVOICE"
        r.text(title, Align.CENTER, true)

        // The closing time is printed when set; otherwise the bill's creation time is used.
        r.row("Bill No: ${b.bill_no}", (b.closed_at ?: b.created_at).formatTime(zone, DATE_TIME))
        val channelLine =
            orderLabel(b.order_type, t.tableName, b.aggregator_order_id)
        // An aggregator order id prints in bold.
        r.text(channelLine, bold = b.aggregator_order_id.isNotBlank())
        if (!b.created_by.isNullOrBlank()) r.text("Cashier: ${b.created_by}")
        t.customerLine?.let { r.text("Customer: $it") }
        // The buyer's GSTIN is printed in bold when present; otherwise nothing is printed.
        if (!t.customerGstin.isNullOrBlank()) r.text("Customer GSTIN: ${t.customerGstin}", bold = true)
        r.separator()

        val cols = Columns.of(paper)
        r.line(cols.format("Item", "Qty", "Rate", "Amount"), bold = true)
        r.separator()
        // Pre-tax amount per line, from the shared bill calculator.
        val lines = t.items.map {
            // The stored inclusive flag is a Long, and only the value 1 counts as tax-inclusive.
            BillLine(it.unit_price_paise, it.qty, it.tax_rate_bp, it.price_includes_tax == 1L)
        }
        // The loop below reads preTax[i] by the item's index, so it relies on one result per line
        // in the same order as t.items.
        val preTax = BillCalculator.lineTaxes(lines)
        t.items.forEachIndexed { i, item ->
            val nameRows = wrap(printable(item.name_snapshot), cols.name - 1)
            // Worked example: a 1000 paise pre-tax amount at qty 3 gives (1000 + 1) / 3 = 333
            // paise per unit in integer division.
            val amountPaise = preTax[i].preTaxPaise
            // For a tax-inclusive line the printed rate is the pre-tax amount per unit, rounded;
            // for an exclusive line it is the plain stored unit price.
            val ratePerUnitPaise = if (item.price_includes_tax == 1L) {
                (amountPaise + item.qty / 2) / item.qty
            } else {
                item.unit_price_paise
            }
            r.line(cols.format(nameRows.first(), item.qty.toString(), money(ratePerUnitPaise), money(amountPaise)))
            nameRows.drop(1).forEach { r.line(it) }
        }
        r.separator()

        r.row("Sub Total", money(b.subtotal_paise))
        if (b.discount_paise > 0) {
            r.row(if (b.complimentary == 1L) "Complimentary" else "Discount", "-" + money(b.discount_paise))
        }
        if (b.delivery_charge_paise > 0) r.row("Delivery Charge", money(b.delivery_charge_paise))
        if (b.container_charge_paise > 0) r.row("Packing Charge", money(b.container_charge_paise))
        if (b.tax_paise > 0) {
            // Integer halving gives the odd paisa to SGST. For example, tax 105 splits into CGST
            // 52 and SGST 53, so the two always add back to the stored tax.
            val cgst = b.tax_paise / 2
            val sgst = b.tax_paise - cgst
            // The rate suffix is shown only when every line (and any charges, counted at 500 bp)
            // shares a single rate; otherwise the labels stay plain "CGST"/"SGST".
            val charges = b.delivery_charge_paise + b.container_charge_paise
            val rates = t.items.map { it.tax_rate_bp } +
                if (charges > 0) listOf(BillCalculator.DEFAULT_CHARGES_TAX_BP) else emptyList()
            val soleRate = rates.distinct().singleOrNull()
            // Dividing basis points by 200 gives half the rate as a percent, since each of CGST
            // and SGST carries half. For example, 500 bp gives "2.5" and 1800 bp gives "9".
            val rateSuffix = soleRate?.let { " @" + percent(it / 200.0) + "%" }.orEmpty()
            r.row("CGST$rateSuffix", money(cgst))
            r.row("SGST$rateSuffix", money(sgst))
        }
        if (b.round_off_paise != 0L) r.row("Round Off", money(b.round_off_paise))
        r.separator('=')
        r.row("TOTAL", rupees(b.total_paise), bold = true, size = TextSize.TALL)
        r.separator('=')

        if (b.tip_paise > 0) r.row("Tip", rupees(b.tip_paise))
        if (b.waived_paise > 0) r.row("Waived Off", "-" + rupees(b.waived_paise))
        // Payments are (method, amount) pairs summed per method in first-appearance order. A
        // method whose entries net to zero, such as +500 and -500, is left off the receipt.
        val paid = t.payments.groupBy { it.first }.mapValues { (_, v) -> v.sumOf { it.second } }
            .filterValues { it != 0L }
        if (paid.isNotEmpty()) {
            paid.forEach { (method, amount) -> r.row("Paid by $method", rupees(amount)) }
            r.separator()
        }

        // A cancelled bill still prints its full body; this notice and the optional reason are
        // what mark it invalid.
        if (cancelled) {
            r.text("CANCELLED - NOT A VALID INVOICE", Align.CENTER, true)
            if (!b.cancel_reason.isNullOrBlank()) r.text("Reason: ${b.cancel_reason}", Align.CENTER)
            r.separator()
        }

        if (o.billFooter.isNotBlank()) r.text(o.billFooter, Align.CENTER)
        if (o.showBrand) r.text(POWERED_BY, Align.CENTER)
        // The feed comes before the drawer kick and the cut, so printed content clears the cutter.
        r.feed(2)
        // The drawer kick goes into the same job, before the cut. Callers decide.
        if (openDrawer) r.openDrawer()
        return r.cut()
    }

    fun dayClose(s: DayCloseSummary, paper: PaperWidth, zone: ZoneId): Receipt {
        val r = Receipt(paper)
        r.text("DAY CLOSE (Z)", Align.CENTER, true, TextSize.TALL)
        if (s.outletName.isNotBlank()) r.text(s.outletName, Align.CENTER)
        r.separator()
        r.row("Business date", s.date.format(DATE))
        r.row("Printed at", s.printedAt.formatTime(zone, DATE_TIME))
        r.separator()
        r.row("Bills", s.billCount.toString())
        r.row("Net sales", rupees(s.netSalesPaise), bold = true)
        r.row("Tax (GST)", rupees(s.taxPaise))
        r.row("Cancelled (${s.cancelledCount})", rupees(s.cancelledPaise))
        r.separator()
        r.text("Payment modes", bold = true)
        if (s.paymentTotals.isEmpty()) r.text("No payments")
        s.paymentTotals.forEach { (method, amount) -> r.row(method, rupees(amount)) }
        // This sum is printed even when there are no payments, so an empty map prints "No
        // payments" followed by a total of zero.
        r.row("Total collected", rupees(s.paymentTotals.values.sum()), bold = true)
        r.separator()
        return r.feed(2).cut()
    }

    /**
     * at is epoch milliseconds, formatted in the given zone like every other timestamp.
     */
    fun testPage(title: String, paper: PaperWidth, at: Long, zone: ZoneId): Receipt =
        Receipt(paper)
            .text(title, Align.CENTER, true, TextSize.TALL)
            .text("Printer test OK", Align.CENTER)
            .text("${paper.name} - ${paper.chars} chars", Align.CENTER)
            .text(at.formatTime(zone, DATE_TIME), Align.CENTER)
            .separator()
            .feed(2)
            .cut()

    /** Aggregator orders get the platform name and order id; other channels the type and table. */
    private fun orderLabel(orderType: String, tableName: String?, aggregatorOrderId: String = ""): String {
        // Only the exact strings SWIGGY and ZOMATO count as aggregators. For example, "SWIGGY"
        // with id 123 gives "Swiggy #123", while "DINE_IN" with table 5 gives "DINE IN - Table 5".
        if (orderType == "SWIGGY" || orderType == "ZOMATO") {
            val platform = orderType.lowercase().replaceFirstChar { it.uppercase() }
            return if (aggregatorOrderId.isBlank()) platform else "$platform #$aggregatorOrderId"
        }
        val base = orderType.replace('_', ' ')
        return if (tableName.isNullOrBlank()) base else "$base - Table $tableName"
    }

    private fun Long.formatTime(zone: ZoneId, f: DateTimeFormatter): String =
        Instant.ofEpochMilli(this).atZone(zone).format(f)

    /**
     * Whole values print with no decimals. Others are formatted to two decimals and then stripped
     * of trailing zeros, so 2.5 becomes "2.50" and then "2.5". Locale.ROOT keeps a dot as the
     * decimal separator.
     */
    private fun percent(v: Double): String =
        if (v == floor(v)) v.toLong().toString()
        else String.format(Locale.ROOT, "%.2f", v).trimEnd('0').trimEnd('.')

    /** Fixed-width item/qty/rate/amount row columns for a tax invoice, sized per paper width. */
    private class Columns(val name: Int, val qty: Int, val rate: Int, val amount: Int) {
        // The name is padded and then cut to exactly the name width. The numeric columns are only
        // right-padded, and padStart never shortens, so a longer value pushes the row wider.
        fun format(n: String, q: String, r: String, a: String): String =
            n.padEnd(name).take(name) + q.padStart(qty) + r.padStart(rate) + a.padStart(amount)

        companion object {
            fun of(paper: PaperWidth): Columns = when (paper) {
                // Column widths add up to 32 characters for 58 mm paper and 48 for 80 mm.
                PaperWidth.MM58 -> Columns(name = 11, qty = 4, rate = 8, amount = 9)
                PaperWidth.MM80 -> Columns(name = 25, qty = 4, rate = 9, amount = 10)
            }
        }
    }
}
