/*
 * Builds one scripted trading day in a fresh shop and checks every ReportId against figures worked
 * out by hand. oneDay drives the repository step by step and moves shop.now before each step, so
 * every bill, KOT, stock entry and audit row gets a known time. Rows that no repository call
 * writes go in through plain SQL. The first test reads each report for day14 alone, the second
 * moves money on the following day and reads ranges of days, and the third reads the summary with
 * GST turned off. Report cells are Long amounts in paise, counts and times, or Strings.
 */
package com.pos.core

import com.pos.core.data.DiscountInput
import com.pos.core.data.DiscountScope
import com.pos.core.data.GstMode
import com.pos.core.data.Metric
import com.pos.core.data.OptionInput
import com.pos.core.data.OrderType
import com.pos.core.data.PaymentMode
import com.pos.core.data.ReportId
import com.pos.core.data.ReportService
import com.pos.core.data.StockEntryType
import com.pos.core.data.StockUse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ReportsTest {
    /**
     * JUnit injects a new temporary directory before each test method, and TestShop keeps its
     * database there, so no test sees another test's bills.
     */
    @TempDir
    lateinit var dir: File

    /**
     * day13 holds the opening stock and one earlier bill, so a day14 report must leave both out.
     */
    private val day13: LocalDate = LocalDate.of(2026, 12, 13)
    private val day14: LocalDate = LocalDate.of(2026, 12, 14)

    /** The shop after [oneDay], with its bills of the 14th. */
    private class Day(val shop: TestShop, val a: Long, val b: Long, val c: Long, val d: Long, val e: Long)

    /** Runs [sql] on the shop file, binding [args] in order (Long or String). */
    private fun TestShop.sql(sql: String, vararg args: Any) {
        // Each argument is bound by its position in args. Anything that is not a Long is cast to
        // String and fails if it is not one, so ids and amounts must be passed as Long.
        driver.execute(null, sql, args.size) {
            args.forEachIndexed { i, a -> if (a is Long) bindLong(i, a) else bindString(i, a as String) }
        }
    }

    /**
     * A new ReportService is built over the shop's db and repo on every call, so each read sees
     * every write made so far; to defaults to from, which gives a one-day report.
     */
    private fun TestShop.rows(id: ReportId, from: LocalDate, to: LocalDate = from) =
        ReportService(db, repo).build(id, from, to).rows

    /**
     * The 14th of December 2026 entered through the repository as the screens do, with opening
     * stock and one bill on the 13th:
     * A 13:00 dine-in, waiter, 2 guests, Paneer Tikka x2 + Lassi, a voided Dal, cash + Rs 20 tip = 609;
     * B 14:30 takeaway by Asha, Dal x2 + Cola (18%), 10% off, UPI + Paytm = 337;
     * C 19:00 delivery with a Rs 21 charge for a GSTIN customer, Paneer Tikka, cash + due = 285;
     * E 21:00 takeaway Dal sent to the kitchen and cancelled (158);
     * D 01:30 on the 15th, still the 14th's business day, Swiggy Lassi x2 at 20% commission = 168.
     */
    private fun oneDay(): Day {
        val shop = TestShop(dir)
        val repo = shop.repo
        // Prices are in paise, so 25_000 is Rs 250; items added without a category name fall in
        // Mains, as CATEGORY_SALES shows later.
        val paneerTikka = shop.item("Paneer Tikka", 25_000)
        val dal = shop.item("Dal", 15_000)
        // The roll has a base price of zero and is priced only through the Half and Full sizes
        // saved below, which FOOD_COST lists as separate rows.
        val roll = shop.item("Paneer Roll", 0)
        val lassi = shop.item("Lassi", 8_000, "Drinks")
        // shop.item created Drinks together with Lassi, so the category id is looked up by name
        // before Cola is added to it.
        val drinks = repo.allCategories().first { it.name == "Drinks" }.id
        // 1_800 basis points is 18%, so Cola makes the only 18% row in the GST reports; every
        // other item is taxed at 5%.
        val cola = repo.addMenuItem(drinks, "Cola", 5_000, taxRateBp = 1_800, actor = "Owner")
        val table = repo.addTable("T1", "Owner")
        val ravi = repo.addWaiter("Ravi", "98000 00000", "Owner")
        // The third argument is the level that LOW_STOCK compares the closing stock with: paneer
        // closes at 2_400 against 2_000 and is not listed, while milk closes at 3_750 against
        // 4_000 and is listed.
        val paneer = repo.addInventoryItem("Paneer", "kg", 2_000, "Owner")
        val milk = repo.addInventoryItem("Milk", "l", 4_000, "Owner")
        // Quantities are in thousandths of the unit, so each Paneer Tikka uses 200 g; three sold
        // make the 600 that STOCK shows as used.
        repo.setRecipe(paneerTikka, paneer, 200, "Owner")
        // Each Lassi uses 250 ml of milk; three sold make the 750 used.
        repo.setRecipe(lassi, milk, 250, "Owner")
        // These size stock uses feed FOOD_COST. Half takes 100 g of paneer. Full takes 200 g of
        // paneer and 50 ml of milk, and because milk has no rate, the Full row carries a note
        // saying so.
        repo.saveOptions(roll, listOf(
            OptionInput("Half", 12_000, stock = listOf(StockUse(paneer, 100))),
            OptionInput("Full", 20_000, stock = listOf(StockUse(paneer, 200), StockUse(milk, 50))),
        ), emptyList(), "Owner")
        // 2_000 basis points is 20%, so bill D's 16_800 gives 3_360 commission and 13_440 net in
        // CHANNEL_SALES.
        repo.setCommissionBp(OrderType.SWIGGY, 2_000, "Owner")
        // No repository call writes HSN codes, vendors, vendor payments or purchase unit costs, so
        // those rows go in with plain SQL through the shop's driver.
        shop.sql("UPDATE menu_item SET hsn = ? WHERE id IN (?, ?)", "996331", paneerTikka, dal)
        // The vendor is the first row in its table, which is why the purchase and payment inserts
        // below use vendor_id 1.
        shop.sql("INSERT INTO vendor(name, created_at) VALUES (?, ?)", "Fresh Dairy", shop.now)

        // The clock is set to the evening before, which puts the opening counts and this bill in
        // day13, outside a day14 report.
        shop.now = shop.at(2026, 12, 13, 22)
        repo.recordStock(paneer, StockEntryType.OPENING, 1_000, "count", "Owner")
        repo.recordStock(milk, StockEntryType.OPENING, 3_000, "count", "Owner")
        // Dal at 15_000 plus 5% tax is 15_750, rounded to the 15_800 that DAY_WISE_SALES shows for
        // day13.
        val before = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        repo.addItem(before, dal)
        repo.sendKot(before, "Owner")
        repo.settle(before, mapOf(PaymentMode.CASH to 15_800), "Owner")

        // 10:00 milk bought; 2 kg paneer bought at Rs 300 a kg from the vendor (the ledger is
        // append-only, so that costed row is inserted whole); Rs 250 paid to the vendor; milk spilt.
        shop.now = shop.at(2026, 12, 14, 10)
        // This purchase carries no unit cost, so milk has no rate in FOOD_COST and adds nothing to
        // the vendor dues.
        repo.recordStock(milk, StockEntryType.PURCHASE, 2_000, "weekly", "Owner")
        // 2_000 thousandths of a kg at 30_000 paise a kg makes the 60_000 that VENDOR_DUES shows
        // as bought.
        shop.sql("INSERT INTO stock_entry(inventory_item_id, at, type, qty_milli, note, unit_cost_paise, vendor_id) " +
            "VALUES (?, ?, 'PURCHASE', 2000, 'invoice 7', 30000, 1)", paneer, shop.now)
        // Paying 25_000 against the 60_000 bought leaves the 35_000 due.
        shop.sql("INSERT INTO vendor_payment(vendor_id, amount_paise, mode, created_at) VALUES (1, 25000, 'CASH', ?)",
            shop.now)
        // Wastage is entered as a negative quantity. WASTAGE and STOCK show it as 500, while its
        // audit detail reads qty=-500.
        repo.recordStock(milk, StockEntryType.WASTAGE, -500, "spilt", "Owner")

        shop.now = shop.at(2026, 12, 14, 13)
        // Bill A is two Paneer Tikka at 25_000 and one Lassi at 8_000, which makes 58_000; 5% tax
        // of 2_900 brings the total to 60_900.
        val a = repo.createBill(OrderType.DINE_IN, table, "Owner")
        // Only A gets a waiter and a guest count; every other bill shows under "-" in
        // WAITER_SALES.
        repo.setWaiter(a, ravi, "Owner")
        repo.setCovers(a, 2, "Owner")
        repo.addItem(a, paneerTikka, 2)
        repo.addItem(a, lassi)
        // Sending the KOT again after adding Dal creates a second KOT, so KOTS lists A twice.
        repo.sendKot(a, "Owner")
        repo.addItem(a, dal)
        repo.sendKot(a, "Owner")
        // The void comes after the KOT, so Dal appears in VOID_ITEMS with its reason but is left
        // out of A's total and out of item sales.
        repo.voidItem(repo.billItems(a).first { it.menu_item_id == dal }.id, "wrong order", "Owner")
        // The 62_900 paid is the 60_900 total plus the 2_000 tip. CASH in PAYMENT_MODES includes
        // the tip, while ORDER_TYPES and HOURLY_SALES show 60_900.
        repo.settle(a, mapOf(PaymentMode.CASH to 62_900), "Owner", tipPaise = 2_000)

        shop.now = shop.at(2026, 12, 14, 14, 30)
        // This bill is made by a different actor, so CASHIER_SALES shows its 33_700 apart from the
        // three Owner bills.
        val b = repo.createBill(OrderType.TAKEAWAY, null, "Asha")
        repo.addItem(b, dal, 2)
        repo.addItem(b, cola)
        // 10% comes off both lines: Dal 30_000 becomes 27_000 and Cola 5_000 becomes 4_500, 3_500
        // in all. Tax of 1_350 plus 810 makes 33_660, rounded to 33_700, which is 40 of the day's
        // 85 round-off.
        repo.applyDiscounts(b, listOf(DiscountInput(DiscountScope.ALL, null, true, 1_000, "regular")), "Asha")
        // 20_000 plus 13_700 pays the 33_700, and PAYMENT_MODES shows the gateway name next to
        // OTHER.
        repo.settle(b, mapOf(PaymentMode.UPI to 20_000, PaymentMode.OTHER to 13_700), "Asha", gateway = "Paytm")

        shop.now = shop.at(2026, 12, 14, 19)
        val acme = repo.saveCustomer("98765 43210", "Acme Foods", "", "Owner")
        // The customer's GSTIN makes C the only GST_B2B row.
        repo.setCustomerGstin(acme, "27ABCDE1234F1Z5", "Owner")
        val c = repo.createBill(OrderType.DELIVERY, null, "Owner")
        repo.setBillCustomer(c, acme, "Owner")
        repo.addItem(c, paneerTikka)
        // The 2_100 charge is taxed at 5% with the food. 25_000 plus 2_100 is 27_100; tax of 1_355
        // splits into 677 and 678; the total of 28_455 rounds to 28_500, the other 45 of the
        // round-off.
        repo.setCharges(c, 2_100, 0, "Owner")
        // The DUE part, 18_500, is the amount that collectDue reduces in the second test.
        repo.settle(c, mapOf(PaymentMode.CASH to 10_000, PaymentMode.DUE to 18_500), "Owner")

        shop.now = shop.at(2026, 12, 14, 21)
        val e = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        repo.addItem(e, dal)
        repo.sendKot(e, "Owner")
        // The bill is cancelled after its KOT, so E stays out of sales but appears in
        // CANCELLED_BILLS at 15_800 and as KOT 3.
        repo.cancelBill(e, "customer left", "Owner")

        // 01:30 on the next calendar date still falls inside dayRange(day14), so D is counted in
        // day14 and HOURLY_SALES files it under 01:00.
        shop.now = shop.at(2026, 12, 15, 1, 30)
        val d = repo.createBill(OrderType.SWIGGY, null, "Owner")
        repo.setAggregatorOrderId(d, "#SW123", "Owner")
        repo.addItem(d, lassi, 2)
        // Two Lassi at 8_000 plus 5% tax is 16_800, paid in full as ONLINE.
        repo.settle(d, mapOf(PaymentMode.ONLINE to 16_800), "Owner")
        return Day(shop, a, b, c, d, e)
    }

    @Test
    fun `every report over one business day shows the bills, stock and audit rows entered that day`() {
        val day = oneDay()
        val shop = day.shop
        // bill_no is the number used in the per-bill reports; audit rows name a bill by its id
        // instead.
        fun no(bill: Long) = shop.repo.bill(bill)!!.bill_no
        fun rows(id: ReportId) = shop.rows(id, day14)

        // Gross 134_000 counts sold lines only, leaving out the voided Dal and the cancelled bill.
        // Taxable is 134_000 − 3_500 + 2_100 = 132_600, tax is 6_405 + 810 = 7_215, net is the
        // four bill totals, and the average is 139_900 / 4 = 34_975.
        assertEquals(listOf(
            Metric.BILLS to 4L, Metric.GROSS_SALES to 134_000L, Metric.DISCOUNT to 3_500L,
            Metric.TAXABLE to 132_600L, Metric.TAX to 7_215L, Metric.ROUND_OFF to 85L,
            Metric.NET_SALES to 139_900L, Metric.AVG_BILL to 34_975L, Metric.CANCELLED_BILLS to 1L,
            Metric.CANCELLED_AMOUNT to 15_800L, Metric.GUESTS to 2L, Metric.CHARGES to 2_100L,
            Metric.TIPS to 2_000L, Metric.WAIVED to 0L, Metric.COMPLIMENTARY to 0L,
        ).map { listOf(it.first, it.second) }, rows(ReportId.SUMMARY))
        // Amounts here are before discount, so Dal shows 2 × 15_000 even though B took 10% off;
        // Paneer Tikka's 3 is A's two plus C's one.
        val items = listOf(listOf("Paneer Tikka", 3L, 75_000L), listOf("Dal", 2L, 30_000L),
            listOf("Lassi", 3L, 24_000L), listOf("Cola", 1L, 5_000L))
        assertEquals(items, rows(ReportId.ITEM_SALES))
        assertEquals(items, rows(ReportId.TOP_ITEMS))
        // Mains is 75_000 + 30_000 and Drinks is 24_000 + 5_000.
        assertEquals(listOf(listOf("Mains", 5L, 105_000L), listOf("Drinks", 4L, 29_000L)), rows(ReportId.CATEGORY_SALES))
        // Modes run from the largest amount down; CASH is A's 62_900 plus C's 10_000.
        assertEquals(listOf(listOf("CASH", 2L, 72_900L), listOf("UPI", 1L, 20_000L), listOf("DUE", 1L, 18_500L),
            listOf("ONLINE", 1L, 16_800L), listOf("OTHER · Paytm", 1L, 13_700L)), rows(ReportId.PAYMENT_MODES))
        assertEquals(listOf(listOf("DELIVERY", 1L, 28_500L), listOf("DINE_IN", 1L, 60_900L),
            listOf("SWIGGY", 1L, 16_800L), listOf("TAKEAWAY", 1L, 33_700L)), rows(ReportId.ORDER_TYPES))
        // Rows are sorted by the hour label, so D's 01:00 comes first although D was the last
        // bill.
        assertEquals(listOf(listOf("01:00", 1L, 16_800L), listOf("13:00", 1L, 60_900L),
            listOf("14:00", 1L, 33_700L), listOf("19:00", 1L, 28_500L)), rows(ReportId.HOURLY_SALES))
        assertEquals(listOf(listOf("2026-12-14", 4L, 139_900L)), rows(ReportId.DAY_WISE_SALES))
        // Bills without a table are grouped under their order type name and sorted together with
        // the table names.
        assertEquals(listOf(listOf("DELIVERY", 1L, 28_500L), listOf("SWIGGY", 1L, 16_800L),
            listOf("T1", 1L, 60_900L), listOf("TAKEAWAY", 1L, 33_700L)), rows(ReportId.TABLE_SALES))
        assertEquals(listOf(listOf("Asha", 1L, 33_700L), listOf("Owner", 3L, 106_200L)), rows(ReportId.CASHIER_SALES))
        // 5%: A 58000, B's Dal 27000 after its share of the discount, C 25000 + 2100 charge, D 16000;
        // the odd paisa of tax goes to SGST.
        assertEquals(listOf(listOf(500L, 128_100L, 3_202L, 3_203L, 6_405L), listOf(1_800L, 4_500L, 405L, 405L, 810L)),
            rows(ReportId.GST))
        assertEquals(listOf(listOf(no(day.b), shop.at(2026, 12, 14, 14, 30), "Asha", 3_500L, 33_700L)),
            rows(ReportId.DISCOUNTS))
        assertEquals(listOf(listOf(no(day.e), shop.at(2026, 12, 14, 21), "Owner", "customer left", 15_800L)),
            rows(ReportId.CANCELLED_BILLS))
        assertEquals(listOf(listOf(no(day.a), "Dal", 1L, 15_000L, "wrong order")), rows(ReportId.VOID_ITEMS))
        // KOT numbers run from 1 within day14, even though the day13 bill also sent a KOT.
        assertEquals(listOf(listOf(1L, no(day.a), shop.at(2026, 12, 14, 13)), listOf(2L, no(day.a), shop.at(2026, 12, 14, 13)),
            listOf(3L, no(day.e), shop.at(2026, 12, 14, 21))), rows(ReportId.KOTS))
        // Milk: 3_000 opening + 2_000 bought − 750 used − 500 wasted = 3_750. Paneer: 1_000 +
        // 2_000 − 600 = 2_400.
        assertEquals(listOf(listOf("Milk", "l", 3_000L, 2_000L, 750L, 500L, 0L, 3_750L),
            listOf("Paneer", "kg", 1_000L, 2_000L, 600L, 0L, 0L, 2_400L)), rows(ReportId.STOCK))
        assertEquals(listOf(listOf("Milk", "l", 3_750L, 4_000L)), rows(ReportId.LOW_STOCK))
        val ten = shop.at(2026, 12, 14, 10)
        assertEquals(listOf(listOf(ten, "Milk", "l", 2_000L, "weekly"), listOf(ten, "Paneer", "kg", 2_000L, "invoice 7")),
            rows(ReportId.PURCHASES))
        assertEquals(listOf(listOf(ten, "Milk", "l", 500L, "spilt")), rows(ReportId.WASTAGE))
        // "-" holds B, C and D: 33_700 + 28_500 + 16_800 = 79_000, with no guests recorded.
        assertEquals(listOf(listOf("-", 3L, 0L, 79_000L), listOf("Ravi", 1L, 2L, 60_900L)), rows(ReportId.WAITER_SALES))
        assertEquals(listOf(listOf("Ravi", 1L, 2_000L)), rows(ReportId.TIPS))
        // Channels come in a fixed order, and ZOMATO is listed with zeros even though it had no
        // bills.
        assertEquals(listOf(listOf("DINE_IN", 1L, 60_900L, 0L, 60_900L), listOf("TAKEAWAY", 1L, 33_700L, 0L, 33_700L),
            listOf("DELIVERY", 1L, 28_500L, 0L, 28_500L), listOf("SWIGGY", 1L, 16_800L, 3_360L, 13_440L),
            listOf("ZOMATO", 0L, 0L, 0L, 0L)), rows(ReportId.CHANNEL_SALES))
        // Paneer at Rs 300 a kg: 200 g is Rs 60 on 250 (24%), on the full roll Rs 60 on 200 (30%).
        assertEquals(listOf(listOf("Paneer Roll (Full)", 20_000L, 6_000L, 3_000L, "no rate: Milk"),
            listOf("Paneer Roll (Half)", 12_000L, 3_000L, 2_500L, ""), listOf("Paneer Tikka", 25_000L, 6_000L, 2_400L, ""),
            listOf("Lassi", 8_000L, 0L, 0L, "no rate: Milk")), rows(ReportId.FOOD_COST))
        assertEquals(listOf(listOf("Fresh Dairy", 60_000L, 25_000L, 35_000L)), rows(ReportId.VENDOR_DUES))
        // The bill number comes back as a String here, and the taxable 27_100 includes the
        // delivery charge.
        assertEquals(listOf(listOf(no(day.c).toString(), "2026-12-14", "Acme Foods", "27ABCDE1234F1Z5",
            27_100L, 677L, 678L, 28_500L)), rows(ReportId.GST_B2B))
        // Items with no HSN code are grouped as "-". The coded row is 75_000 of Paneer Tikka plus
        // B's discounted Dal at 27_000, which makes 102_000 on 5 units. The charge appears in no
        // HSN row.
        assertEquals(listOf(listOf("-", 500L, 3L, 24_000L, 600L, 600L, 1_200L),
            listOf("-", 1_800L, 1L, 4_500L, 405L, 405L, 810L),
            listOf("996331", 500L, 5L, 102_000L, 2_550L, 2_550L, 5_100L)), rows(ReportId.GST_HSN))
        val audit = rows(ReportId.AUDIT_LOG)
        val range = shop.repo.dayRange(day14)
        // it[0] is the row's time, and every row must fall inside the business day.
        assertTrue(audit.all { it[0] as Long in range }, "audit rows of the 13th are left out")
        assertEquals(4, audit.count { it[2] == "SETTLE" })
        // it[3] names a bill as "bill #" followed by its id, so E's three actions can be picked
        // out in order.
        assertEquals(listOf("CREATE", "KOT", "CANCEL"), audit.filter { it[3] == "bill #${day.e}" }.map { it[2] })
        assertTrue(listOf(shop.at(2026, 12, 15, 1, 30), "Owner", "SETTLE", "bill #${day.d}", "ONLINE=16800 tip=0 waived=0")
            in audit)
        // inventory_item #2 is milk, the second inventory item added.
        assertTrue(listOf(ten, "Owner", "STOCK_WASTAGE", "inventory_item #2", "qty=-500 spilt") in audit)
    }

    @Test
    fun `a range of days sums its days, counts payments on the day taken and judges low stock on the last day`() {
        val day = oneDay()
        val shop = day.shop
        // Noon of the following day: both changes below move money on bills of day14.
        shop.now = shop.at(2026, 12, 15, 12)
        // Moves 10_000 of A's cash payment to CARD.
        shop.repo.changePaymentMode(day.a, PaymentMode.CASH, PaymentMode.CARD, 10_000, actor = "Owner")
        // Collects 8_000 of C's 18_500 due by UPI.
        shop.repo.collectDue(day.c, PaymentMode.UPI, 8_000, "Owner")
        val day15 = LocalDate.of(2026, 12, 15)

        // The 15th has no bills of its own, only money moved on bills of the 14th.
        assertEquals(listOf(Metric.BILLS, 0L), shop.rows(ReportId.SUMMARY, day15)[0])
        // With no bills, AVG_BILL comes out as 0.
        assertEquals(listOf(Metric.AVG_BILL, 0L), shop.rows(ReportId.SUMMARY, day15)[7])
        // Moved money counts on the day it moves: each move adds to the new mode and subtracts
        // from the old one.
        assertEquals(listOf(listOf("CARD", 1L, 10_000L), listOf("UPI", 1L, 8_000L), listOf("DUE", 1L, -8_000L),
            listOf("CASH", 1L, -10_000L)), shop.rows(ReportId.PAYMENT_MODES, day15))
        // Only days that have bills get a DAY_WISE_SALES row.
        assertEquals(listOf(listOf("2026-12-13", 1L, 15_800L), listOf("2026-12-14", 4L, 139_900L)),
            shop.rows(ReportId.DAY_WISE_SALES, day13, day15))
        // CASH is 15_800 + 62_900 + 10_000 − 10_000 = 78_700 over three bills, UPI is 20_000 +
        // 8_000, and DUE is 18_500 − 8_000 = 10_500.
        assertEquals(listOf(listOf("CASH", 3L, 78_700L), listOf("UPI", 2L, 28_000L), listOf("ONLINE", 1L, 16_800L),
            listOf("OTHER · Paytm", 1L, 13_700L), listOf("DUE", 1L, 10_500L), listOf("CARD", 1L, 10_000L)),
            shop.rows(ReportId.PAYMENT_MODES, day13, day15))
        // Opening from the first day, movements summed, closing from the last.
        assertEquals(listOf(listOf("Milk", "l", 0L, 5_000L, 750L, 500L, 0L, 3_750L),
            listOf("Paneer", "kg", 0L, 3_000L, 600L, 0L, 0L, 2_400L)), shop.rows(ReportId.STOCK, day13, day15))
        // On day13 alone, milk at 3_000 is under 4_000 and paneer at 1_000 is under 2_000.
        assertEquals(listOf(listOf("Milk", "l", 3_000L, 4_000L), listOf("Paneer", "kg", 1_000L, 2_000L)),
            shop.rows(ReportId.LOW_STOCK, day13))
        // Over the range, only the last day's closing stock counts: paneer at 2_400 is no longer
        // low.
        assertEquals(listOf(listOf("Milk", "l", 3_750L, 4_000L)), shop.rows(ReportId.LOW_STOCK, day13, day15))
        // Two opening entries plus two purchases make four.
        assertEquals(4, shop.rows(ReportId.PURCHASES, day13, day15).size, "opening counts go with purchases")
        // A range whose end comes before its start is refused.
        assertFailsWith<IllegalArgumentException> { shop.rows(ReportId.SUMMARY, day14, day13) }
    }

    @Test
    fun `without GST charges add no tax row, and waived and complimentary bills show in the summary`() {
        val shop = TestShop(dir)
        val repo = shop.repo
        val dal = shop.item("Dal", 15_000)
        // With GST off, no bill takes tax.
        repo.setGstMode(GstMode.NONE, "Owner")
        val x = repo.createBill(OrderType.DELIVERY, null, "Owner")
        repo.addItem(x, dal, 2)
        repo.setCharges(x, 3_000, 0, "Owner")
        // 30_000 food + 3_000 charge − 500 waived = 32_500 in cash.
        repo.settle(x, mapOf(PaymentMode.CASH to 32_500), "Owner", waivedPaise = 500)
        val y = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        repo.addItem(y, dal)
        // A complimentary bill settles with no payment at all.
        repo.setComplimentary(y, true, "regular guest", "Owner")
        repo.settle(y, emptyMap(), "Owner")

        val summary = shop.rows(ReportId.SUMMARY, day14).associate { it[0] to it[1] }
        // The complimentary Dal is counted as a 15_000 discount. Taxable is 45_000 − 15_000 +
        // 3_000 = 33_000, and with no tax, net equals taxable. The 500 waived is shown on its own
        // line and not taken off net.
        assertEquals(listOf(2L, 45_000L, 15_000L, 33_000L, 0L, 33_000L, 3_000L, 500L, 1L),
            listOf(Metric.BILLS, Metric.GROSS_SALES, Metric.DISCOUNT, Metric.TAXABLE, Metric.TAX,
                Metric.NET_SALES, Metric.CHARGES, Metric.WAIVED, Metric.COMPLIMENTARY).map { summary[it] })
        // There is one 0% row holding x's 30_000 of food. The charge adds no row, and the
        // complimentary bill adds no taxable amount.
        assertEquals(listOf(listOf(0L, 30_000L, 0L, 0L, 0L)), shop.rows(ReportId.GST, day14))
    }
}
