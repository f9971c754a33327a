/*
 * Checks how receipts are laid out and delivered: bill invoices, kitchen KOTs, the day-close
 * summary and printer test pages, plus where printer settings are kept. Data goes from the
 * repository into plain ticket values (BillTicket, KotTicket, DayCloseSummary), which `Receipts`
 * turns into a Receipt. The Receipt renders as text lines for comparison and as bytes for a
 * printer. PrinterConfig is saved and loaded per PrinterRole through repository settings, and its
 * `transport()` sends the bytes. A network config is sent to a local PrinterStub, which records
 * each job's bytes and a text rendering. Each test uses its own TestShop, whose clock puts
 * everything at 13:00 on `day`.
 */
package com.pos.core

import com.pos.core.data.DiscountInput
import com.pos.core.data.DiscountScope
import com.pos.core.data.OrderType
import com.pos.core.data.OutletProfile
import com.pos.core.data.PaymentMode
import com.pos.core.printing.BillTicket
import com.pos.core.printing.DayCloseSummary
import com.pos.core.printing.KotLine
import com.pos.core.printing.KotTicket
import com.pos.core.printing.PaperWidth
import com.pos.core.printing.PrinterConfig
import com.pos.core.printing.PrinterRole
import com.pos.core.printing.PrinterType
import com.pos.core.printing.Receipt
import com.pos.core.printing.Receipts
import com.pos.core.printing.SystemPrinter
import com.pos.stubs.PrinterStub
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PrintingTest {
    @TempDir
    lateinit var dir: File

    /**
     * The shop clock's business day; `closeDay`, `dayEnd` and `billsForDay` find the settled bill
     * only under this date.
     */
    private val day = LocalDate.of(2026, 12, 14)

    /**
     * A dine-in bill for table T4 (Paneer Tikka 250.00 + 2 Butter Naan at 60.00, 5% GST) with a
     * 10% discount and a customer who has a GSTIN, settled 200.00 cash + 150.00 UPI.
     */
    private fun settledBill(shop: TestShop): Long {
        val repo = shop.repo
        // The profile's name, GSTIN and footer feed the receipt header and footer.
        repo.saveOutletProfile(
            OutletProfile("Spice Hut", "12 MG Road", "9876543210", "27ABCDE1234F1Z5", "11223344556677", "Thank you"),
            "Owner",
        )
        val billId = repo.createBill(OrderType.DINE_IN, repo.addTable("T4", "Owner"), "Owner")
        // 25 000 + 2 × 6 000 = 37 000 subtotal.
        repo.addItem(billId, shop.item("Paneer Tikka", 25_000))
        repo.addItem(billId, shop.item("Butter Naan", 6_000), qty = 2)
        val customer = repo.saveCustomer("98765 43210", "Asha Rao", "", "Owner")
        // The GSTIN is given in lowercase; the receipt prints it in capitals.
        repo.setCustomerGstin(customer, "29abcde1234f1z5", "Owner")
        repo.setBillCustomer(billId, customer, "Owner")
        // An ALL-scope 10% takes 3 700, leaving 33 300 taxable; GST 1 665 gives 34 965, which
        // rounds to 35 000, matching 20 000 + 15 000.
        repo.applyDiscounts(billId, listOf(DiscountInput(DiscountScope.ALL, null, true, 1000, "regular")), "Owner")
        repo.settle(billId, mapOf(PaymentMode.CASH to 20_000L, PaymentMode.UPI to 15_000L), "Owner")
        return billId
    }

    /** The ticket a bill screen builds from the repository. */
    private fun billTicket(shop: TestShop, billId: Long, tableName: String?): BillTicket {
        val repo = shop.repo
        val bill = repo.bill(billId)!!
        // With no customer, the customer line is null and the GSTIN is empty, so neither line is
        // printed.
        val customer = bill.customer_id?.let { repo.customer(it) }
        return BillTicket(
            repo.outletProfile(), bill, repo.billItems(billId),
            repo.payments(billId).map { it.mode to it.amount_paise }, tableName,
            customerLine = customer?.let { "${it.name} (${it.phone})" },
            customerGstin = customer?.gstin.orEmpty(),
        )
    }

    private fun lines(r: Receipt) = r.toText().lines()

    @Test
    fun settledBillPrintsOnTheSavedNetworkBillPrinter() {
        val shop = TestShop(dir)
        val billId = settledBill(shop)
        // Port 0 lets the stub bind any free port, which is read back through `stub.port`.
        val stub = PrinterStub(File(dir, "jobs")).start(0)
        try {
            // The host is padded with spaces, yet the job still arrives, so the padding is removed
            // before connecting.
            PrinterConfig(PrinterType.NETWORK, " 127.0.0.1 ", stub.port, openCashDrawer = true)
                .save(shop.repo, PrinterRole.BILL)
            val config = PrinterConfig.load(shop.repo, PrinterRole.BILL)
            // Paper width and drawer kick come from the loaded config, so this checks what storage
            // returns, not the object that was saved.
            val receipt = Receipts.bill(billTicket(shop, billId, "T4"), config.paper, shop.zone, config.openCashDrawer)
            config.transport()!!.send(receipt.toBytes())

            // `awaitJobs` waits for one job to arrive, and its result is asserted so a timeout
            // fails the test.
            assertTrue(stub.awaitJobs(1))
            val job = stub.jobs().single()
            assertContentEquals(receipt.toBytes(), job.readBytes())
            // Besides the bytes, the stub writes a text rendering of each job, numbered from 1.
            val text = File(dir, "jobs/job-1.txt").readText().lines()
            // 48-column lines, so the loaded config kept the default 80 mm paper.
            assertTrue("TOTAL                                 Rs. 350.00" in text)
            assertTrue("Paid by CASH                          Rs. 200.00" in text)
        } finally {
            stub.stop()
        }
    }

    @Test
    fun billReceiptCarriesTaxesDiscountPaymentsCustomerAndDrawerKick() {
        val shop = TestShop(dir)
        val billId = settledBill(shop)
        val ticket = billTicket(shop, billId, "T4")
        // MM80 gives 48 columns: item, qty, rate and amount are right-aligned, CGST 8.32 and SGST
        // 8.33 (the odd paisa of 1 665 goes to SGST), and round-off 0.35.
        val receipt = Receipts.bill(ticket, PaperWidth.MM80, shop.zone, openDrawer = true)
        val text = lines(receipt)
        val expected = listOf(
            "                  TAX INVOICE",
            "Bill No: 1                      14-12-2026 13:00",
            "DINE IN - Table T4",
            "Cashier: Owner",
            "Customer: Asha Rao (9876543210)",
            "Customer GSTIN: 29ABCDE1234F1Z5",
            "------------------------------------------------",
            "Item                      Qty     Rate    Amount",
            "------------------------------------------------",
            "Paneer Tikka                1   250.00    250.00",
            "Butter Naan                 2    60.00    120.00",
            "------------------------------------------------",
            "Sub Total                                 370.00",
            "Discount                                  -37.00",
            "CGST @2.5%                                  8.32",
            "SGST @2.5%                                  8.33",
            "Round Off                                   0.35",
            "================================================",
            "TOTAL                                 Rs. 350.00",
            "================================================",
            "Paid by CASH                          Rs. 200.00",
            "Paid by UPI                           Rs. 150.00",
        )
        // The block is located by its first line because the outlet header lines above it vary.
        val start = text.indexOf(expected.first())
        assertEquals(expected, text.subList(start, start + expected.size))
        assertTrue("             GSTIN: 27ABCDE1234F1Z5" in text)
        // The text rendering shows the cut as a marker line, second to last, before a trailing
        // empty line.
        assertEquals("-- cut -----------------------------------------", text[text.size - 2])

        // ESC @ first; the drawer kick goes in the same job just before the partial cut.
        val bytes = receipt.toBytes()
        // INIT takes the first two bytes.
        assertContentEquals(Receipt.INIT, bytes.copyOfRange(0, 2))
        // The last 9 bytes are the drawer kick followed by the cut.
        assertContentEquals(Receipt.DRAWER_KICK + Receipt.CUT, bytes.copyOfRange(bytes.size - 9, bytes.size))
        val noKick = Receipts.bill(ticket, PaperWidth.MM80, shop.zone).toBytes()
        // Without the kick the job is 5 bytes shorter, so the kick is 5 bytes and the cut the last
        // 4.
        assertEquals(bytes.size - 5, noKick.size)
        assertContentEquals(Receipt.CUT, noKick.copyOfRange(noKick.size - 4, noKick.size))
    }

    @Test
    fun billReceiptNetsMovedPaymentsAndMarksCancelledBills() {
        val shop = TestShop(dir)
        val billId = settledBill(shop)
        // Moves all 20 000 cash to card, so cash nets to zero.
        shop.repo.changePaymentMode(billId, PaymentMode.CASH, PaymentMode.CARD, 20_000, actor = "Owner")
        shop.repo.cancelBill(billId, "wrong table", "Owner")
        // MM58 gives 32-column lines.
        val text = lines(Receipts.bill(billTicket(shop, billId, "T4"), PaperWidth.MM58, shop.zone))

        assertEquals("        ** CANCELLED **", text[0])
        // A mode whose net is zero gets no "Paid by" line.
        assertFalse(text.any { it.startsWith("Paid by CASH") })
        assertTrue("Paid by UPI           Rs. 150.00" in text)
        assertTrue("Paid by CARD          Rs. 200.00" in text)
        // A cancelled bill keeps its amounts but carries a footer saying it is not a valid
        // invoice, followed by its reason.
        assertTrue("CANCELLED - NOT A VALID INVOICE" in text)
        assertTrue("      Reason: wrong table" in text)
    }

    @Test
    fun kotPrintsEachRoundFromTheKitchenQueueAndAVoidWithItsReason() {
        val shop = TestShop(dir)
        val repo = shop.repo
        val billId = repo.createBill(OrderType.DINE_IN, repo.addTable("T2", "Owner"), "Owner")
        repo.addItem(billId, shop.item("Dal Makhani", 22_000))
        repo.setCovers(billId, 3, "Owner")
        repo.setNote(billId, "less spicy", "Owner")
        repo.sendKot(billId, "Owner")
        // Ten minutes on, so the second KOT is stamped 13:10.
        shop.now += 10 * 60_000
        repo.addItem(billId, shop.item("Butter Naan", 6_000), qty = 2)
        // The last line is the naan just added; its note can still be set because it is unsent.
        repo.setItemNote(repo.billItems(billId).last().id, "extra butter", "Owner")
        repo.sendKot(billId, "Owner")

        // What the kitchen screen prints for the second round.
        val card = repo.pendingKots().last()
        // Guests come from the bill's covers; the waiter is passed in as a literal.
        val ticket = KotTicket(
            card.kotNo, card.billNo, card.orderType, card.tableName, card.createdAt,
            card.items.map { KotLine(it.name_snapshot, it.qty, itemNote = it.note) },
            note = card.orderNote, covers = repo.bill(billId)!!.covers, waiter = "Ravi",
        )
        // The bill-level note is printed below the items on each round; the blank lines feed paper
        // before the cut marker.
        assertEquals(
            listOf(
                "             KOT #2",
                "       DINE IN - Table T2",
                "Bill No: 1      14-12-2026 13:10",
                "Guests: 3           Waiter: Ravi",
                "--------------------------------",
                "2 x Butter Naan",
                "   [Note] extra butter",
                "--------------------------------",
                "Note: less spicy",
                "--------------------------------",
                "", "",
                "-- cut -------------------------",
                "",
            ),
            lines(Receipts.kot(ticket, PaperWidth.MM58, shop.zone)),
        )

        val naan = repo.billItems(billId).last()
        repo.voidItem(naan.id, "guest left", "Owner")
        // `copy` keeps the header; the third KotLine argument prints as the indented Reason line.
        val void = ticket.copy(void = true, lines = listOf(KotLine(naan.name_snapshot, naan.qty, "guest left")))
        val text = lines(Receipts.kot(void, PaperWidth.MM58, shop.zone))
        assertEquals("           ** VOID **", text[0])
        assertTrue("   Reason: guest left" in text)
        // A void ticket leaves out the order note even though the copied ticket still carries it.
        assertFalse(text.any { it.startsWith("Note:") })
    }

    @Test
    fun dayCloseReceiptSumsTheClosedDay() {
        val shop = TestShop(dir)
        val repo = shop.repo
        settledBill(shop)
        val cancelled = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        repo.addItem(cancelled, shop.item("Lassi", 8_000))
        repo.cancelBill(cancelled, "not picked up", "Owner")
        // Closing stores a day-end row, read back here through `dayEnd`.
        repo.closeDay(day, 20_000, "", "Owner")

        // What the day-close screen prints from the stored day.
        val end = repo.dayEnd(day)!!
        val bills = repo.billsForDay(day)
        // Tax counts paid bills only: 832 + 833 = 1 665 → 16.65; the cancelled lassi totals 8 000
        // + 400 GST = 8 400 → 84.00.
        val summary = DayCloseSummary(
            day, end.bills.toInt(), end.net_sales_paise,
            bills.filter { it.status == "PAID" }.sumOf { it.tax_paise },
            bills.count { it.status == "CANCELLED" }, bills.filter { it.status == "CANCELLED" }.sumOf { it.total_paise },
            repo.paymentTotals(day).associate { it.mode to it.total },
            repo.outletProfile().name, end.closed_at,
        )
        assertEquals(
            listOf(
                "         DAY CLOSE (Z)",
                "           Spice Hut",
                "--------------------------------",
                "Business date         14-12-2026",
                "Printed at      14-12-2026 13:00",
                "--------------------------------",
                "Bills                          1",
                "Net sales             Rs. 350.00",
                "Tax (GST)              Rs. 16.65",
                "Cancelled (1)          Rs. 84.00",
                "--------------------------------",
                "Payment modes",
                "CASH                  Rs. 200.00",
                "UPI                   Rs. 150.00",
                "Total collected       Rs. 350.00",
                "--------------------------------",
            ),
            lines(Receipts.dayClose(summary, PaperWidth.MM58, shop.zone)).take(16),
        )
    }

    @Test
    fun printerConfigIsKeptPerRoleAndFallsBackOnBadValues() {
        val repo = TestShop(dir).repo
        // An unsaved role loads the default config, whose transport is null, so there is nothing
        // to print to.
        assertEquals(PrinterConfig(), PrinterConfig.load(repo, PrinterRole.KOT))
        assertNull(PrinterConfig.load(repo, PrinterRole.KOT).transport())

        val kot = PrinterConfig(PrinterType.NETWORK, "192.168.1.50", 9101, paper = PaperWidth.MM58, timeoutMs = 2_000)
        val bill = PrinterConfig(PrinterType.SYSTEM, systemName = "Counter TM-T82", openCashDrawer = true)
        // Each role is kept under its own keys, so saving KOT leaves BILL untouched and the
        // reverse.
        kot.save(repo, PrinterRole.KOT)
        bill.save(repo, PrinterRole.BILL)
        assertEquals(kot, PrinterConfig.load(repo, PrinterRole.KOT))
        assertEquals(bill, PrinterConfig.load(repo, PrinterRole.BILL))

        // Zero, 65 536 and non-numeric text all load as port 9100, while every other field keeps
        // its saved value.
        for (bad in listOf("0", "65536", "abc")) {
            // Writes the raw setting behind the KOT port key directly, skipping `save`.
            repo.putSetting(PrinterConfig.key(PrinterRole.KOT, PrinterConfig.PORT), bad)
            assertEquals(kot.copy(port = 9100), PrinterConfig.load(repo, PrinterRole.KOT))
        }
    }

    @Test
    fun testPageFailsOnPrintersThatCannotBeReachedWithTheirMessage() {
        val zone = ZoneId.of("Asia/Kolkata")
        // Epoch milliseconds for 13:00 in this zone; `testPage` formats it back with the same
        // zone.
        val at = LocalDateTime.of(2026, 12, 14, 13, 0).atZone(zone).toInstant().toEpochMilli()
        val page = Receipts.testPage("Kitchen", PaperWidth.MM58, at, zone)
        assertEquals(
            listOf("            Kitchen", "        Printer test OK", "        MM58 - 32 chars", "        14-12-2026 13:00"),
            lines(page).take(4),
        )
        val bytes = page.toBytes()

        // Checks that the name really is absent, so the failure below is about a missing printer.
        assertFalse("No Such Printer" in SystemPrinter.installedPrinters())
        val unknown = assertFailsWith<IOException> {
            // A SYSTEM transport is built even for an unknown name; the failure only comes from
            // `send`, as an IOException.
            PrinterConfig(PrinterType.SYSTEM, systemName = "No Such Printer").transport()!!.send(bytes)
        }
        assertEquals("printer 'No Such Printer' is not installed or is offline", unknown.message)
        val unnamed = assertFailsWith<IllegalArgumentException> {
            // With no name set, `send` raises IllegalArgumentException instead.
            PrinterConfig(PrinterType.SYSTEM).transport()!!.send(bytes)
        }
        assertEquals("printer name is not set", unnamed.message)
        val noHost = assertFailsWith<IllegalArgumentException> {
            // A host of only spaces counts as not set.
            PrinterConfig(PrinterType.NETWORK, "  ").transport()!!.send(bytes)
        }
        assertEquals("printer IP address is not set", noHost.message)
    }
}
