/*
 * Drives PosRepository through TestShop on a new database for each test, and checks it by reading
 * its own records back: day stock rows, cash entries and summaries, day-end records, the stock
 * report and the audit trail. Sales go through the sell helper, which creates, fills and
 * cash-settles a takeaway bill, so stock use and cash sales come only from settled bills. Money is
 * in whole paise. Stock is in thousandths of an ingredient's unit, as the 9.6 kg count read as
 * 9_600 shows. Every check reads one fixed day, the one TestShop's clock starts on.
 */
package com.pos.core

import com.pos.core.data.AddonGroupInput
import com.pos.core.data.CashEntryType
import com.pos.core.data.OptionInput
import com.pos.core.data.OrderType
import com.pos.core.data.PaymentMode
import com.pos.core.data.ReportId
import com.pos.core.data.ReportService
import com.pos.core.data.StockEntryType
import com.pos.core.data.StockUse
import java.io.File
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

/** Stock and recipes (J15), the cash drawer and day close (J16) and the audit trail (J18). */
class StockCashTest {
    /**
     * JUnit gives each test a new empty folder, so no test sees another's database.
     */
    @TempDir
    lateinit var dir: File

    private val day = LocalDate.of(2026, 12, 14)

    /** Sells [qty] of [itemId] on a new takeaway bill and settles it in cash; returns the bill id. */
    private fun TestShop.sell(itemId: Long, qty: Long = 1): Long {
        val bill = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        repo.addItem(bill, itemId, qty)
        // The total is read after the item is added, so the cash paid equals the bill total with
        // tax.
        repo.settle(bill, mapOf(PaymentMode.CASH to repo.bill(bill)!!.total_paise), "Owner")
        return bill
    }

    @Test
    fun `stock is kept per ingredient, used by recipes and shown day by day`() {
        val shop = TestShop(dir)
        val repo = shop.repo
        val tea = shop.item("Tea", 2_000)
        val coffee = shop.item("Coffee", 3_000)
        val milk = repo.addInventoryItem("Milk", "l", 4_000, "Owner", packName = "Crate", packSizeMilli = 12_000)
        val sugar = repo.addInventoryItem("Sugar", "kg", 0, "Owner")
        repo.updateInventoryItem(sugar, "Sugar", "kg", 0, active = false, actor = "Owner")
        // This replaces the Crate pack given at creation; Sugar, which never had a pack, shows no
        // name and a size of 0.
        repo.setInventoryPack(milk, "Pouch", 500, "Owner")
        assertEquals(listOf(milk), repo.inventoryItems().map { it.id })
        assertEquals(listOf("Milk" to "Pouch:500", "Sugar" to ":0"),
            repo.allInventoryItems().map { it.name to "${it.pack_name}:${it.pack_size_milli}" })

        repo.setRecipe(tea, milk, 150, "Owner")
        repo.setRecipe(tea, sugar, 20, "Owner")
        repo.removeRecipeLine(tea, sugar, "Owner")
        assertEquals(listOf("Milk l 150"), repo.recipe(tea).map { "${it.inventory_name} ${it.unit} ${it.qty_milli}" })
        // setUsedIn sets milk's amount for each item, so tea's recipe line of 150 becomes 200 and
        // coffee gains 100; the sales below use these amounts.
        repo.setUsedIn(milk, mapOf(tea to 200L, coffee to 100L), "Owner")
        assertEquals(mapOf(tea to 200L, coffee to 100L), repo.usedIn(milk))

        val samosa = shop.item("Samosa", 1_500)
        // Tracking gives the item its own stock line, named after it in pcs, which trackedStockFor
        // no longer returns once tracking is off.
        repo.setTrackStock(samosa, true, "Owner")
        val pieces = repo.trackedStockFor(samosa)!!
        assertEquals("Samosa pcs", "${pieces.name} ${pieces.unit}")
        repo.setTrackStock(samosa, false, "Owner")
        assertNull(repo.trackedStockFor(samosa))

        // Stamped the day before, this entry becomes the day's opening; the entries after it are
        // stamped by the clock, on the day.
        repo.recordStock(milk, StockEntryType.OPENING, 5_000, null, "Owner", at = shop.at(2026, 12, 13, 10))
        repo.recordStock(milk, StockEntryType.PURCHASE, 2_000, "dairy", "Owner")
        // Wastage goes in as a negative quantity, but the day row shows it as 300.
        repo.recordStock(milk, StockEntryType.WASTAGE, -300, "spilt", "Owner")
        repo.recordStock(milk, StockEntryType.ADJUSTMENT, 100, null, "Owner")
        shop.sell(tea, qty = 3)
        shop.sell(coffee)

        val row = repo.stockForDay(day).single { it.item.id == milk }
        // 5000 opening + 2000 in - (3 x 200 + 100) used - 300 wasted + 100 adjusted
        assertEquals(listOf(5_000L, 2_000L, 700L, 300L, 100L, 6_100L),
            listOf(row.opening, row.inward, row.consumed, row.wastage, row.adjustment, row.closing))
        assertEquals(false, row.isLow)
        // Closing falls from 6_100 to 4_000, the figure passed when milk was added, and the row
        // turns low, so that figure itself already counts as low.
        repo.recordStock(milk, StockEntryType.WASTAGE, -2_100, "sour", "Owner")
        assertEquals(true, repo.stockForDay(day).single { it.item.id == milk }.isLow)
    }

    @Test
    fun `a settled bill uses its item, size and add-on recipes and a cancel puts them back once`() {
        val shop = TestShop(dir)
        val repo = shop.repo
        val pizza = shop.item("Pizza", 20_000)
        val flour = repo.addInventoryItem("Flour", "kg", 0, "Owner")
        val cheese = repo.addInventoryItem("Cheese", "kg", 0, "Owner")
        repo.setRecipe(pizza, flour, 100, "Owner")
        // Large uses 150 flour on top of the item's 100, and the Cheese add-on uses 50 cheese and
        // 10 flour. The padded " Large " is found as "Large" below, so names are trimmed on save.
        repo.saveOptions(
            pizza,
            listOf(OptionInput("Small", 20_000), OptionInput(" Large ", 30_000, stock = listOf(StockUse(flour, 150)))),
            listOf(AddonGroupInput("Extras", 0, 0, listOf(
                OptionInput("Cheese", 4_000, stock = listOf(StockUse(cheese, 50), StockUse(flour, 10))),
                OptionInput("Olives", 3_000),
            ))),
            "Owner",
        )
        val opts = repo.options(pizza)
        val large = opts.variants.single { it.name == "Large" }.id
        val extra = opts.addons.single { it.name == "Cheese" }.id
        val olives = opts.addons.single { it.name == "Olives" }.id

        val bill = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        repo.addItem(bill, pizza, 2, large, listOf(extra))
        repo.addItem(bill, pizza, 1, opts.variants.single { it.name == "Small" }.id, listOf(olives))
        // These five Large are sent on the KOT and then voided; had they counted they would add 5
        // x 250 flour, which the 620 below leaves out.
        repo.addItem(bill, pizza, 5, large)
        repo.sendKot(bill, "Owner")
        repo.voidItem(repo.billItems(bill).last().id, "guest left", "Owner")
        repo.settle(bill, mapOf(PaymentMode.CASH to repo.bill(bill)!!.total_paise), "Owner")
        fun used() = repo.stockForDay(day).associate { it.item.id to it.consumed }
        // Large + cheese: 2 x (100 + 150 + 10) flour, 2 x 50 cheese; small + olives: 100 flour.
        assertEquals(mapOf(flour to 620L, cheese to 100L), used())

        // Cancelling returns all 620 flour and 100 cheese to stock; a second cancel throws, so
        // nothing goes back twice.
        repo.cancelBill(bill, "wrong order", "Owner")
        assertEquals(mapOf(flour to 0L, cheese to 0L), used())
        assertFailsWith<IllegalStateException> { repo.cancelBill(bill, "again", "Owner") }
    }

    @Test
    fun `a stock count carries into the next day's opening and the stock report`() {
        val shop = TestShop(dir)
        val repo = shop.repo
        val rice = repo.addInventoryItem("Rice", "kg", 0, "Owner")
        repo.recordStock(rice, StockEntryType.OPENING, 10_000, null, "Owner")
        // A COUNT entry holds the difference from the book figure, not the amount counted: 10_000
        // - 400 = 9_600.
        repo.recordStock(rice, StockEntryType.COUNT, -400, "counted 9.6 kg", "Owner")
        val today = repo.stockForDay(day).single()
        assertEquals(-400L, today.countDiff)
        assertEquals(9_600L, today.closing)
        // The next day opens at this closing. In the report, though, the OPENING entry made on the
        // day itself shows as 10_000 inward over an opening of 0.
        assertEquals(today.closing, repo.stockForDay(day.plusDays(1)).single().opening)
        // Opening + inward - consumed - wastage + adjustment = closing, the count under adjustment.
        assertEquals(listOf("Rice", "kg", 0L, 10_000L, 0L, 0L, -400L, 9_600L),
            ReportService(shop.db, repo).build(ReportId.STOCK, day, day).rows.single())
    }

    @Test
    fun `the drawer adds up cash sales and entries and the day closes once`() {
        val shop = TestShop(dir)
        val repo = shop.repo
        val thali = shop.item("Thali", 20_000)
        repo.addCashEntry(CashEntryType.TOPUP, 50_000, "float", "Owner")
        repo.addCashEntry(CashEntryType.EXPENSE, 12_000, " vegetables ", "Owner")
        repo.addCashEntry(CashEntryType.WITHDRAWAL, 20_000, "", "Owner")
        shop.sell(thali)
        val upi = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        repo.addItem(upi, thali)
        // Paid by UPI, this bill counts in sales and payment totals but not in the drawer.
        repo.settle(upi, mapOf(PaymentMode.UPI to 21_000), "Owner")
        val guest = repo.saveCustomer("9876543210", "Asha", "", "Owner")
        // This cash from a customer is left out of paymentTotals but counted in cashSummary's cash
        // sales.
        repo.receivePayment(guest, 5_000, PaymentMode.CASH, "Owner")
        shop.now = shop.at(2026, 12, 15, 2) // still the 14th's business day

        assertEquals(listOf("TOPUP 50000 float", "EXPENSE 12000 vegetables", "WITHDRAWAL 20000 "),
            repo.cashEntries(day).map { "${it.type} ${it.amount_paise} ${it.note}" })
        assertEquals(listOf("CASH" to 21_000L, "UPI" to 21_000L), repo.paymentTotals(day).map { it.mode to it.total })
        // 26_000 is the 21_000 cash sale plus the 5_000 customer payment; expected adds the 50_000
        // top-up and takes off 12_000 and 20_000, giving 44_000.
        val summary = repo.cashSummary(day)
        // cash sale + cash advance + top-up - expense - withdrawal
        assertEquals(listOf(26_000L, 44_000L), listOf(summary.cashSalesPaise, summary.expectedPaise))

        // Counted cash is 500 under expected, and the note is kept trimmed; net sales of 42_000
        // are the two 21_000 bills, tax included.
        repo.closeDay(day, 43_500, " short 500 ", "Owner")
        val end = repo.dayEnd(day)!!
        assertEquals(listOf<Any?>("2026-12-14", 2L, 42_000L, 44_000L, 43_500L, "short 500"),
            listOf(end.business_date, end.bills, end.net_sales_paise, end.cash_expected_paise, end.cash_counted_paise, end.note))
        // A day closes only once; the next day may close with no counted cash, and history lists
        // the newest first.
        assertFailsWith<IllegalStateException> { repo.closeDay(day, null, "", "Owner") }
        repo.closeDay(day.plusDays(1), null, "", "Owner")
        assertEquals(listOf("2026-12-15", "2026-12-14"), repo.dayEndHistory().map { it.business_date })
    }

    @Test
    fun `an expense needs a note and every entry a positive amount`() {
        val repo = TestShop(dir).repo
        assertFailsWith<IllegalArgumentException> { repo.addCashEntry(CashEntryType.EXPENSE, 5_000, "  ", "Owner") }
        assertFailsWith<IllegalArgumentException> { repo.addCashEntry(CashEntryType.TOPUP, 0, "float", "Owner") }
        // Unlike an expense, a withdrawal takes a blank note; the two failed calls left nothing,
        // so it is the only entry.
        repo.addCashEntry(CashEntryType.WITHDRAWAL, 5_000, "  ", "Owner")
        assertEquals(listOf("WITHDRAWAL"), repo.cashEntries(day).map { it.type })
    }

    @Test
    fun `the audit trail lists the writes on an ingredient and a bill`() {
        val shop = TestShop(dir)
        val repo = shop.repo
        val tea = shop.item("Tea", 2_000)
        val milk = repo.addInventoryItem("Milk", "l", 0, "Owner")
        repo.setInventoryPack(milk, "Crate", 12_000, "Owner")
        repo.setUsedIn(milk, mapOf(tea to 200L), "Owner")
        repo.recordStock(milk, StockEntryType.PURCHASE, 6_000, "dairy", "Manager")
        val bill = shop.sell(tea)
        repo.cancelBill(bill, "test", "Owner")
        // Entries run oldest first, and the sale and the cancel write none here though they move
        // milk's stock.
        assertEquals(listOf("INVENTORY_ADD", "INVENTORY_PACK", "RECIPE_USED_IN", "STOCK_PURCHASE"),
            repo.auditTrail("inventory_item", milk).map { it.action })
        assertEquals("Manager qty=6000 dairy", repo.auditTrail("inventory_item", milk).last().let { "${it.actor} ${it.detail}" })
        assertEquals(listOf("CREATE", "SETTLE", "CANCEL"), repo.auditTrail("bill", bill).map { it.action })
    }
}
