/*
 * Covers the repository's order flow, from the first line on an open bill to a settled or
 * cancelled bill found again by search and by day. Each test builds its own TestShop in a fresh
 * temporary directory, then calls `repo` in the order the counter would: create items and tables,
 * open a bill, add lines, send KOTs, adjust price, settle. Amounts are in paise throughout, and
 * rates such as discounts and commission are in basis points. `shop.now` is a settable clock: KOT
 * numbering, `ready_at`, `printed_at`, `closed_at` and the business day all read it, so moving it
 * changes which day later calls land on.
 */
package com.pos.core

import com.pos.core.data.AddonGroupInput
import com.pos.core.data.BillNotOpenException
import com.pos.core.data.DiscountInput
import com.pos.core.data.DiscountScope
import com.pos.core.data.GstMode
import com.pos.core.data.OptionInput
import com.pos.core.data.OrderStatus
import com.pos.core.data.OrderType
import com.pos.core.data.PaymentMode
import com.pos.core.data.Role
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Orders from the counter's side: lines, kitchen tickets, discounts and GST, settling. */
class OrdersTest {
    /**
     * JUnit injects a new empty directory for every test method, so no bill, KOT number or setting
     * carries over between tests.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Lazy because `dir` is only assigned after construction; building the shop in the initializer
     * would read an unset lateinit and throw.
     */
    private val shop by lazy { TestShop(dir) }
    private val repo get() = shop.repo

    /** Paneer Tikka with sizes Half/Full and an "Extras" group (pick 1 to 2 of three add-ons). */
    private fun paneerWithOptions(): Long {
        // The base price is never charged once sizes exist; a Full line starts from 25 000, not 20
        // 000.
        val id = shop.item("Paneer Tikka", 20_000)
        val extras = AddonGroupInput("Extras", 1, 2,
            listOf(OptionInput("Cheese", 3_000), OptionInput("Butter", 2_000), OptionInput("Onion", 1_000)))
        // Sizes are saved as variants and "Extras" as one add-on group whose minimum is 1 and
        // maximum is 2.
        repo.saveOptions(id, listOf(OptionInput("Half", 15_000), OptionInput("Full", 25_000)), listOf(extras), "Owner")
        return id
    }

    /**
     * The save call returns no ids, so ids are read back by name; `first` throws if the name is
     * absent.
     */
    private fun addonId(item: Long, name: String) = repo.options(item).addons.first { it.name == name }.id
    private fun sizeId(item: Long, name: String) = repo.options(item).variants.first { it.name == name }.id

    @Test
    fun `an order is taken on a table and as takeaway, priced by size, add-ons and customer`() {
        val paneer = paneerWithOptions()
        val naan = shop.item("Butter Naan", 5_000)
        val table = repo.addTable("T1", "Owner")
        val bill = repo.createBill(OrderType.DINE_IN, table, "Owner")

        // Unit price is the size price plus the chosen add-ons: 25 000 + 2 000 + 3 000 = 30 000,
        // charged twice.
        repo.addItem(bill, paneer, qty = 2, variantId = sizeId(paneer, "Full"),
            addonIds = listOf(addonId(paneer, "Butter"), addonId(paneer, "Cheese")))
        // Adding the same unsent item again merges into the existing line, so these two calls give
        // one naan line of qty 2.
        repo.addItem(bill, naan)
        repo.addItem(bill, naan)
        repo.addOpenItem(bill, "Tea", 1_500, "Owner")
        // The destructuring relies on `billItems` returning lines in the order they were first
        // added.
        val (paneerLine, naanLine, teaLine) = repo.billItems(bill)
        // The add-ons appear in their saved group order, Cheese before Butter, although Butter was
        // passed first.
        assertEquals("Paneer Tikka (Full) + Cheese + Butter", paneerLine.name_snapshot)
        assertEquals(30_000L to 2L, paneerLine.unit_price_paise to paneerLine.qty)
        assertEquals(2L, naanLine.qty)
        assertEquals(1_500L, teaLine.unit_price_paise)

        repo.changeQty(naanLine.id, 3, "Owner")
        // A voided line leaves `billItems` and the totals, which is why only two notes come back
        // below.
        repo.voidItem(teaLine.id, "guest changed mind", "Owner")
        // The note is stored trimmed.
        repo.setItemNote(paneerLine.id, "  less oil ", "Owner")
        repo.setNote(bill, "birthday", "Owner")
        repo.setCovers(bill, 4, "Owner")
        val waiter = repo.addWaiter("Ravi", "98765 43210", "Owner")
        repo.setWaiter(bill, waiter, "Owner")

        // A line with no note reads as an empty string, not null.
        assertEquals(listOf("less oil", ""), repo.billItems(bill).map { it.note })
        val b = repo.bill(bill)!!
        assertEquals(listOf(4L, waiter), listOf(b.covers, b.waiter_id))
        assertEquals("birthday", b.note)
        // 2 × 30 000 + 3 × 5 000 = 75 000, 5% GST 3 750, 78 750 rounds up to 78 800.
        assertEquals(listOf(75_000L, 3_750L, 50L, 78_800L),
            listOf(b.subtotal_paise, b.tax_paise, b.round_off_paise, b.total_paise))
        val t = repo.totals(bill)
        // GST is split evenly into CGST and SGST: 3 750 becomes 1 875 each.
        assertEquals(listOf(1_875L, 1_875L, 78_800L), listOf(t.cgstPaise, t.sgstPaise, t.totalPaise))
        assertEquals(bill, repo.openBillForTable(table)?.id)

        val asha = repo.saveCustomer("9876543210", "Asha", "", "Owner")
        // A per-customer price replaces the menu price on that customer's bills.
        repo.setCustomerPrice(asha, naan, 4_000, "Owner")
        val takeaway = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        repo.setBillCustomer(takeaway, asha, "Owner")
        repo.addItem(takeaway, naan, qty = 2)
        // 2 × 4 000 = 8 000 plus 5% GST of 400 gives 8 400, which needs no rounding.
        assertEquals(4_000L, repo.billItems(takeaway).single().unit_price_paise)
        assertEquals(8_400L, repo.bill(takeaway)!!.total_paise)
        // An online order is priced from the menu, not the customer's price.
        repo.setOrderType(takeaway, OrderType.SWIGGY, "Owner")
        // Changing the type reprices lines already on the bill: 2 × 5 000 + 500 GST = 10 500.
        assertEquals(10_500L, repo.bill(takeaway)!!.total_paise)
        // `openBills` lists both open bills in the order they were created.
        assertEquals(listOf(bill, takeaway), repo.openBills().map { it.id })
    }

    @Test
    fun `an item line is refused without its size, with too few or too many add-ons, or on a closed bill`() {
        val paneer = paneerWithOptions()
        val bill = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        val full = sizeId(paneer, "Full")
        val all = listOf("Cheese", "Butter", "Onion").map { addonId(paneer, it) }

        // With a size but no add-on, the group minimum of 1 is broken, and the message names the
        // group.
        val few = assertFailsWith<IllegalArgumentException> { repo.addItem(bill, paneer, variantId = full) }
        assertEquals("choose at least 1 from Extras", few.message)
        // All three add-ons exceed the group maximum of 2.
        val many = assertFailsWith<IllegalArgumentException> { repo.addItem(bill, paneer, variantId = full, addonIds = all) }
        assertEquals("choose at most 2 from Extras", many.message)
        // One valid add-on without a size is refused as well, so a sized item always needs a
        // variant.
        assertFailsWith<IllegalArgumentException> { repo.addItem(bill, paneer, addonIds = all.take(1)) }
        // The refused calls leave no partial line behind.
        assertTrue(repo.billItems(bill).isEmpty())

        repo.addItem(bill, paneer, variantId = full, addonIds = all.take(1))
        repo.cancelBill(bill, "test", "Owner")
        // A closed bill raises its own exception type rather than IllegalArgumentException, so
        // callers can tell a closed bill from bad input.
        assertFailsWith<BillNotOpenException> { repo.addItem(bill, paneer, variantId = full, addonIds = all.take(1)) }
    }

    @Test
    fun `unsent lines go on numbered KOTs that restart each day, and a sent line is fixed`() {
        val naan = shop.item("Butter Naan", 5_000)
        val table = repo.addTable("T1", "Owner")
        val bill = repo.createBill(OrderType.DINE_IN, table, "Owner")
        repo.addItem(bill, naan, qty = 2)
        // KOT numbers are shared by every bill on the day: this bill gets 1 and the next bill gets
        // 2.
        assertEquals(1L, repo.sendKot(bill, "Owner"))
        val other = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        repo.addItem(other, naan)
        assertEquals(2L, repo.sendKot(other, "Owner"))
        // With nothing unsent, `sendKot` returns null and uses up no number, as the next send gets
        // 3.
        assertNull(repo.sendKot(bill, "Owner"))

        val sent = repo.billItems(bill).single()
        // Once a line is on a KOT, its note and its quantity can no longer change.
        assertFailsWith<IllegalStateException> { repo.setItemNote(sent.id, "extra crisp", "Owner") }
        assertFailsWith<IllegalStateException> { repo.changeQty(sent.id, 5, "Owner") }
        // A repeat order of the same dish is a new line, not a change to the sent one.
        repo.addItem(bill, naan)
        assertEquals(listOf(2L, 1L), repo.billItems(bill).map { it.qty })
        assertEquals(3L, repo.sendKot(bill, "Owner"))
        // `kotNumbers` lists only this bill's KOTs, skipping the 2 that went to the other bill.
        assertEquals(listOf(1L, 3L), repo.kotNumbers(bill))

        val pending = repo.pendingKots()
        // Pending KOTs from all bills come in number order, and dine-in ones carry the table name.
        assertEquals(listOf(1L, 2L, 3L), pending.map { it.kotNo })
        assertEquals("T1", pending[0].tableName)
        // A KOT holds only the lines sent with it, so KOT 1 has the single qty-2 line.
        assertEquals(listOf(2L), pending[0].items.map { it.qty })
        repo.markKotReady(repo.kots(bill).first().id, "Kitchen")
        // Marking a KOT ready stamps it with the shop clock and removes it from the pending list.
        assertEquals(shop.now, repo.kots(bill).first().ready_at)
        assertEquals(listOf(2L, 3L), repo.pendingKots().map { it.kotNo })

        // Moving the clock to the next calendar day restarts numbering at 1, and `pendingKots`
        // then shows only that day's KOT, leaving out the earlier pending 2 and 3.
        shop.now = shop.at(2026, 12, 15, 12)
        val next = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        repo.addItem(next, naan)
        assertEquals(1L, repo.sendKot(next, "Owner"))
        assertEquals(listOf(next), repo.pendingKots().map { it.billId })
    }

    @Test
    fun `discounts by item and category, charges and complimentary set the bill total`() {
        val paneer = shop.item("Paneer Tikka", 20_000)
        val lassi = shop.item("Lassi", 8_000, category = "Drinks")
        // `shop.item` takes a category name, so the id is found by looking the name up.
        val drinks = repo.allCategories().first { it.name == "Drinks" }.id
        val bill = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        repo.addItem(bill, paneer, qty = 2)
        repo.addItem(bill, lassi)
        // The boolean chooses percent over flat: 10% of the 40 000 paneer is 4 000, while the
        // drinks entry gives 1 000 flat, not 10% of 8 000, which would be 800.
        val inputs = listOf(
            DiscountInput(DiscountScope.ITEM, paneer, true, 1_000, "regular"),
            DiscountInput(DiscountScope.CATEGORY, drinks, false, 1_000, "happy hour"),
        )
        // Preview returns the same amount that apply then stores, with one discount row per input
        // in input order.
        assertEquals(5_000L, repo.previewDiscount(bill, inputs))
        assertEquals(5_000L, repo.applyDiscounts(bill, inputs, "Owner"))
        assertEquals(listOf(4_000L, 1_000L), repo.billDiscounts(bill).map { it.amount_paise })
        // 48 000 − 5 000 = 43 000 taxable, GST 2 150, 45 150 rounds to 45 200.
        assertEquals(listOf(5_000L, 2_150L, 45_200L),
            repo.bill(bill)!!.let { listOf(it.discount_paise, it.tax_paise, it.total_paise) })
        // Another paneer: the 10% follows the line, 6 000 + 1 000.
        repo.addItem(bill, paneer)
        assertEquals(7_000L, repo.bill(bill)!!.discount_paise)

        // A flat bill discount replaces the scoped discount rows.
        repo.setDiscount(bill, 2_000, "Owner")
        assertTrue(repo.billDiscounts(bill).isEmpty())
        // Both charge amounts are taxed at the item rate, adding 200 GST on 4 000.
        repo.setCharges(bill, 3_000, 1_000, "Owner")
        // 68 000 − 2 000 + 4 000 charges = 70 000, GST 3 300 + 200 = 3 500.
        assertEquals(listOf(2_000L, 3_500L, 73_500L),
            repo.bill(bill)!!.let { listOf(it.discount_paise, it.tax_paise, it.total_paise) })
        repo.setComplimentary(bill, true, "owner's guest", "Owner")
        // A complimentary bill totals zero whatever its lines, discount and charges.
        assertEquals(0L, repo.bill(bill)!!.total_paise)
        repo.setComplimentary(bill, false, "", "Owner")
        // Turning complimentary off leaves discount and charges at zero: 68 000 + 3 400 GST = 71
        // 400.
        assertEquals(listOf(0L, 71_400L), repo.bill(bill)!!.let { listOf(it.discount_paise, it.total_paise) })

        // The ceiling a screen checks: a cashier's own, a manager's is 100%.
        val cashier = repo.addUser("Cashier", "5678", Role.CASHIER, "Owner")
        // The cashier's ceiling is 1 000 bp, which is 10%.
        repo.setUserMaxDiscount(cashier, 1_000, "Owner")
        val manager = repo.addUser("Manager", "4321", Role.MANAGER, "Owner")
        val users = repo.users().associateBy { it.id }
        // The manager gets 10 000 bp with no per-user limit set.
        assertEquals(listOf(1_000L, 10_000L), listOf(repo.maxDiscountBp(users[cashier]!!), repo.maxDiscountBp(users[manager]!!)))
    }

    @Test
    fun `tax and charges follow the outlet GST mode`() {
        // The GST mode is an outlet setting, so it applies to every bill and charge from here on.
        repo.setGstMode(GstMode.INCLUSIVE, "Owner")
        val thali = shop.item("Thali", 10_500)
        val inclusive = repo.createBill(OrderType.DELIVERY, null, "Owner")
        repo.addItem(inclusive, thali)
        // Even in inclusive mode the charge is taxed on top: 10 500 + 2 000 + 100 = 12 600.
        repo.setCharges(inclusive, 2_000, 0, "Owner")
        // 10 500 holds 10 000 + 500 GST; the 2 000 delivery adds 100 GST.
        assertEquals(listOf(10_000L, 600L, 12_600L),
            repo.bill(inclusive)!!.let { listOf(it.subtotal_paise, it.tax_paise, it.total_paise) })

        repo.setGstMode(GstMode.NONE, "Owner")
        val none = repo.createBill(OrderType.DELIVERY, null, "Owner")
        repo.addItem(none, thali, qty = 2)
        // In NONE mode there is no tax, and rounding to the nearest rupee can go down, giving a
        // negative round-off.
        repo.setCharges(none, 2_030, 0, "Owner")
        // Untaxed 21 000 + 2 030 = 23 030 rounds down to 23 000.
        assertEquals(listOf(21_000L, 0L, -30L, 23_000L),
            repo.bill(none)!!.let { listOf(it.subtotal_paise, it.tax_paise, it.round_off_paise, it.total_paise) })
        // `totals` recomputes the same figure the bill row stores.
        assertEquals(23_000L, repo.totals(none).totalPaise)
    }

    @Test
    fun `bills are settled split, on due and online, then found in orders and channel totals`() {
        val naan = shop.item("Butter Naan", 5_000)
        val table = repo.addTable("T1", "Owner")
        val dine = repo.createBill(OrderType.DINE_IN, table, "Owner")
        repo.addItem(dine, naan, qty = 2)
        // Stamps `printed_at` with the shop clock.
        repo.markBillPrinted(dine, "Owner")
        // The payments must equal total plus tip minus waived: 10 500 + 1 000 − 500 = 11 000 = 6
        // 000 + 5 000.
        repo.settle(dine, mapOf(PaymentMode.CASH to 6_000L, PaymentMode.UPI to 5_000L),
            "Owner", tipPaise = 1_000, waivedPaise = 500)
        // Moves 2 000 of the cash to card after settling, leaving cash at 4 000.
        repo.changePaymentMode(dine, PaymentMode.CASH, PaymentMode.CARD, 2_000, actor = "Owner")
        val d = repo.bill(dine)!!
        assertEquals(listOf("PAID", "Owner"), listOf(d.status, d.settled_by))
        assertEquals(listOf(1_000L, 500L, shop.now, shop.now), listOf(d.tip_paise, d.waived_paise, d.printed_at, d.closed_at))

        val asha = repo.saveCustomer("9999988888", "Asha", "", "Owner")
        val credit = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        repo.setBillCustomer(credit, asha, "Owner")
        repo.addItem(credit, naan)
        // 5 000 + 250 GST rounds to 5 300, so 3 000 cash plus 2 300 due; due is accepted because a
        // customer is set.
        repo.settle(credit, mapOf(PaymentMode.CASH to 3_000L, PaymentMode.DUE to 2_300L), "Owner")

        // 2 000 bp is a 20% commission for this order type.
        repo.setCommissionBp(OrderType.SWIGGY, 2_000, "Owner")
        val swiggy = repo.createBill(OrderType.SWIGGY, null, "Owner")
        repo.addItem(swiggy, naan, qty = 2)
        // An aggregator bill cannot settle until its aggregator order id is set.
        assertFailsWith<IllegalArgumentException> { repo.settle(swiggy, mapOf(PaymentMode.ONLINE to 10_500L), "Owner") }
        // The padded id is stored trimmed, which is why a search for "7777" finds it below.
        repo.setAggregatorOrderId(swiggy, " #7777 ", "Owner")
        repo.settle(swiggy, mapOf(PaymentMode.ONLINE to 10_500L), "Owner")
        // The rate is pinned on the bill when it is settled.
        repo.setCommissionBp(OrderType.SWIGGY, 3_000, "Owner")
        // 20% of 10 500 = 2 100, although the rate has since changed to 30%.
        assertEquals(2_100L, repo.commissionPaise(repo.bill(swiggy)!!))

        val dropped = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        repo.addItem(dropped, naan)
        repo.cancelBill(dropped, "walked out", "Owner")
        assertEquals(listOf("CANCELLED", "walked out"), repo.bill(dropped)!!.let { listOf(it.status, it.cancel_reason) })

        val today = repo.today()
        val channels = repo.channelTotals(today, today).associateBy { it.type }
        // Gross is the bill total without the tip.
        assertEquals(listOf(1L, 10_500L), channels[OrderType.DINE_IN]!!.let { listOf(it.bills, it.grossPaise) })
        // Net is gross less the pinned commission: 10 500 − 2 100 = 8 400.
        assertEquals(listOf(1L, 10_500L, 8_400L),
            channels[OrderType.SWIGGY]!!.let { listOf(it.bills, it.grossPaise, it.netPaise) })
        // Only the credit bill counts; the cancelled takeaway stays out of channel totals.
        assertEquals(listOf(1L, 5_300L), channels[OrderType.TAKEAWAY]!!.let { listOf(it.bills, it.grossPaise) })

        val orders = repo.orders(today, today)
        // Orders come newest first, and cancelled bills are included.
        assertEquals(listOf(dropped, swiggy, credit, dine), orders.map { it.order.id })
        val byId = orders.associateBy { it.order.id }
        // `paidByMode` nets the moved payment: cash 6 000 − 2 000, card 2 000.
        assertEquals(mapOf(PaymentMode.CASH to 4_000L, PaymentMode.UPI to 5_000L, PaymentMode.CARD to 2_000L),
            byId[dine]!!.paidByMode)
        // A bill settled partly on due reports DUE with the outstanding 2 300.
        assertEquals(OrderStatus.DUE to 2_300L, byId[credit]!!.let { it.status to it.duePaise })
        assertEquals(listOf(swiggy), repo.orders(today, today, "7777").map { it.order.id })
        // The customer name matches in lowercase, so the search ignores case.
        assertEquals(listOf(credit), repo.orders(today, today, "asha").map { it.order.id })
        // A leading # searches by bill number.
        assertEquals(listOf(dine), repo.orders(today, today, "#${d.bill_no}").map { it.order.id })
        assertTrue(repo.orders(today.minusDays(1), today.minusDays(1)).isEmpty())
        // 02:00 the next morning still belongs to this business day.
        shop.now = shop.at(2026, 12, 15, 2)
        repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        // Four earlier bills plus this one, cancelled included, make five.
        assertEquals(5, repo.billsForDay(today).size)
    }

    @Test
    fun `settling is refused on a closed bill, a wrong sum or a due with no customer`() {
        val naan = shop.item("Butter Naan", 5_000)
        val bill = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        repo.addItem(bill, naan)
        assertFailsWith<IllegalStateException> {
            // An open bill has no payments, so moving a payment mode raises IllegalStateException.
            repo.changePaymentMode(bill, PaymentMode.CASH, PaymentMode.UPI, 100, actor = "Owner") }
        // The total is 5 300 (5 000 + 250 GST, rounded), so 5 000 cash falls short.
        assertFailsWith<IllegalArgumentException> { repo.settle(bill, mapOf(PaymentMode.CASH to 5_000L), "Owner") }
        // A due payment is refused when the bill has no customer.
        assertFailsWith<IllegalArgumentException> { repo.settle(bill, mapOf(PaymentMode.DUE to 5_300L), "Owner") }
        // The refused settles leave the bill open with no payment rows.
        assertEquals("OPEN", repo.bill(bill)!!.status)
        assertTrue(repo.payments(bill).isEmpty())

        repo.settle(bill, mapOf(PaymentMode.CASH to 5_300L), "Owner")
        // A second settle fails as not open, and the first payment stays the only one.
        assertFailsWith<BillNotOpenException> { repo.settle(bill, mapOf(PaymentMode.CASH to 5_300L), "Owner") }
        assertEquals(listOf(5_300L), repo.payments(bill).map { it.amount_paise })
        // A paid bill can still be cancelled, but cancelling twice raises IllegalStateException.
        repo.cancelBill(bill, "refund", "Owner")
        assertFailsWith<IllegalStateException> { repo.cancelBill(bill, "again", "Owner") }
    }
}
