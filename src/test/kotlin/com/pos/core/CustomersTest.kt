/*
 * Exercises customer records and their money through the repository a TestShop builds. It covers
 * phone-keyed customers with their own item prices, and bills settled partly on credit. It covers
 * receipts that clear dues, keeping any surplus as advance, and advances used up at later settles.
 * It also covers payment promises and month-and-day greetings. Most tests build their state with
 * the sale helper. The shop clock is set or moved by hand between steps, so that ledger order and
 * the oldest due are fixed. All amounts are in paise.
 */
package com.pos.core

import com.pos.core.data.CustomerDay
import com.pos.core.data.CustomerDetails
import com.pos.core.data.LedgerKind
import com.pos.core.data.OrderType
import com.pos.core.data.PaymentMode
import com.pos.core.data.PosRepository
import com.pos.core.db.CustomerPrices
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

/** Customers (J13) and their credit, receipts and advances (J14). */
class CustomersTest {
    /**
     * JUnit injects a fresh temporary folder for each test after the instance is built, so
     * anything that needs dir must be read lazily.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Lazy so the shop is made only after dir has been injected, giving each test its own
     * database.
     */
    private val shop by lazy { TestShop(dir) }
    /**
     * A getter rather than a stored value, so every use reads through the one lazily built shop.
     */
    private val repo get() = shop.repo
    private val day = LocalDate.of(2026, 12, 14)
    /**
     * Menu price 20000 paise before tax; with 5% GST one Thali bills 21000, the figure most
     * amounts below are built from.
     */
    private val thali by lazy { shop.item("Thali", 20000) }

    /** A takeaway bill of one Thali (₹200 + 5% GST = 21000 paise) for [customerId], settled by [pay]. */
    private fun sale(customerId: Long, pay: Map<PaymentMode, Long>): Long {
        // The customer is attached after the item and before settling, so a customer price
        // reprices the line and any DUE share is booked to that customer.
        val bill = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        repo.addItem(bill, thali)
        repo.setBillCustomer(bill, customerId, "Owner")
        repo.settle(bill, pay, "Owner")
        return bill
    }

    /**
     * Receipts and ledger rows report bill numbers, not row ids, so expected values are built
     * through this lookup.
     */
    private fun billNo(billId: Long) = repo.bill(billId)!!.bill_no

    @Test
    fun `a customer is one per phone, priced at its own rates and rolled up in its history`() {
        // The name's surrounding spaces are dropped, as the lookup below returning the bare name
        // shows.
        val id = repo.saveCustomer("+91 98765 43210", " Ravi ", "regular", "Owner", locality = "Andheri")
        // A leading 0 or +91 and the spacing are stripped, so both spellings give the same ten
        // digits and the second save returns the existing id instead of adding a customer.
        assertEquals(id, repo.saveCustomer("098765 43210", "Ravi", "regular", "Owner"))
        assertEquals("9876543210", PosRepository.normalizePhone("+91 98765 43210"))
        assertEquals("Ravi", repo.customerByPhone("98765-43210")!!.name)
        // Search matches a name fragment in another case, and also a phone typed with its prefix
        // and spaces.
        assertEquals(listOf(id), repo.searchCustomers("rav").map { it.id })
        assertEquals(listOf(id), repo.searchCustomers("+91 98765").map { it.id })

        val details = CustomerDetails("ravi@example.com", LocalDate.of(1990, 3, 5), tags = listOf("Office", "veg,spicy"))
        repo.saveCustomerDetails(details, id, "Owner")
        // A comma inside a tag is read back as a space; the other details come back unchanged.
        assertEquals(details.copy(tags = listOf("Office", "veg spicy")), repo.customerDetails(repo.customer(id)!!))
        // The GSTIN is stored trimmed and upper-cased.
        repo.setCustomerGstin(id, " 27abcde1234f1z5 ", "Owner")
        assertEquals("27ABCDE1234F1Z5", repo.customer(id)!!.gstin)

        // Each customer price row carries the item id, the special price, the item name and the
        // menu price.
        repo.setCustomerPrice(id, thali, 15000, "Owner")
        assertEquals(listOf(CustomerPrices(thali, 15000, "Thali", 20000)), repo.customerPrices(id))
        val bill = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        repo.addItem(bill, thali, 2)
        repo.setBillCustomer(bill, id, "Owner")
        // Attaching the customer after the items were added still reprices the existing line to
        // the customer rate.
        assertEquals(15000, repo.billItems(bill).single().unit_price_paise)
        // Two at 15000 is 30000; adding 5% GST gives 31500.
        assertEquals(31500, repo.bill(bill)!!.total_paise)
        repo.settle(bill, mapOf(PaymentMode.CASH to 31500), "Owner")

        // One settled visit with nothing on credit: spent is the whole bill total, due is zero and
        // the last visit is the shop clock at settle.
        val history = repo.customerHistory(id)
        assertEquals(
            listOf(1L, 31500L, 0L, shop.now),
            listOf(history.visits.toLong(), history.spentPaise, history.duePaise, history.lastVisit),
        )
        // customerSummaries rolls up the same figures per customer, with no advance held.
        val summary = repo.customerSummaries().single()
        assertEquals(
            listOf(id, 1L, 31500L, 0L, 0L),
            listOf(summary.id, summary.visits, summary.spent, summary.due, summary.advance),
        )
    }

    @Test
    fun `malformed customer input is refused and a removed or cleared price goes back to the menu price`() {
        // "12-34" has too few digits for a phone, so the save is refused.
        assertFailsWith<IllegalArgumentException> { repo.saveCustomer("12-34", "Short", "", "Owner") }
        val id = repo.saveCustomer("9876543210", "Ravi", "", "Owner")
        // Each address lacks a dotted domain, contains a space or has two at-signs.
        for (bad in listOf("ravi@example", "ravi @example.com", "ravi@@example.com")) {
            assertFailsWith<IllegalArgumentException> { repo.saveCustomerDetails(CustomerDetails(bad), id, "Owner") }
        }
        // Fourteen characters, one short of the fifteen-character GSTIN accepted in the first
        // test.
        assertFailsWith<IllegalArgumentException> { repo.setCustomerGstin(id, "27ABCDE1234F1Z", "Owner") }
        // The refused email and GSTIN leave both fields empty.
        assertEquals(listOf("", ""), repo.customer(id)!!.let { listOf(it.email, it.gstin) })

        repo.setCustomerPrice(id, thali, 15000, "Owner")
        val bill = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        repo.addItem(bill, thali)
        repo.setBillCustomer(bill, id, "Owner")
        // 15000 plus 5% is 15750, yet the asserted total is 15800, a whole rupee.
        assertEquals(15800, repo.bill(bill)!!.total_paise)
        // Detaching the customer puts the line back on the menu price: 20000 plus 5% is 21000.
        repo.setBillCustomer(bill, null, "Owner")
        assertEquals(21000, repo.bill(bill)!!.total_paise)
        repo.removeCustomerPrice(id, thali, "Owner")
        assertEquals(emptyList(), repo.customerPrices(id))
        repo.setBillCustomer(bill, id, "Owner")
        // With the special price removed, attaching the customer again leaves the menu price.
        assertEquals(20000, repo.billItems(bill).single().unit_price_paise)
    }

    @Test
    fun `a bill put partly on credit is owed until a receipt pays it and the rest is kept as advance`() {
        val id = repo.saveCustomer("9876543210", "Ravi", "", "Owner")
        // 6000 in cash plus 15000 on credit covers the 21000 bill.
        val bill = sale(id, mapOf(PaymentMode.CASH to 6000, PaymentMode.DUE to 15000))
        val soldAt = shop.now
        assertEquals(15000, repo.customerDue(id))
        // oldest is the time of the customer's earliest unpaid credit, here the settle time.
        assertEquals(
            listOf(Triple(id, 15000L, soldAt)),
            repo.customersWithDue().map { Triple(it.id, it.due, it.oldest) },
        )
        assertEquals(mapOf(bill to 15000L), repo.outstandingDue())
        // The statement lists the item at its pre-tax amount, while billed includes the tax.
        val statement = repo.customerStatement(id, day, day)
        assertEquals(listOf(21000L, 6000L, 15000L), listOf(statement.billedPaise, statement.paidPaise, statement.duePaise))
        assertEquals(listOf(Triple("Thali", 1L, 20000L)), statement.items)

        // One hour later, so the receipt follows the sale in the ledger.
        shop.now += 3_600_000
        // 20000 against 15000 owed: 15000 clears the bill and the 5000 left over is kept as
        // advance.
        val receipt = repo.receivePayment(id, 20000, PaymentMode.UPI, "Owner", note = "paid up")
        assertEquals(listOf(billNo(bill) to 15000L), receipt.paid)
        assertEquals(5000L to 0L, receipt.advancePaise to receipt.duePaise)
        assertEquals(0, repo.customerDue(id))
        assertEquals(emptyMap(), repo.outstandingDue())
        assertEquals(emptyList(), repo.customersWithDue())
        assertEquals(5000, repo.advanceBalance(id))
        // Only the part kept as advance counts as advance received that day, under the mode it
        // came in.
        assertEquals(mapOf(PaymentMode.UPI to 5000L), repo.advanceReceivedOn(day))

        val ledger = repo.ledger(id)
        assertEquals(listOf(LedgerKind.UDHAAR, LedgerKind.RECEIVED), ledger.map { it.kind })
        // The running balance goes negative once the customer has paid ahead: 15000 owed, then
        // 15000 - 20000 = -5000.
        assertEquals(listOf(15000L, -5000L), ledger.map { it.balancePaise })
        assertEquals(listOf(billNo(bill)), ledger[1].billNos)
        assertEquals(5000, ledger[1].advanceKeptPaise)
        // received counts the whole receipt, including the part kept as advance.
        val account = repo.customerAccount(id)
        assertEquals(
            listOf(15000L, 20000L, 0L, 5000L),
            listOf(account.udhaarPaise, account.receivedPaise, account.duePaise, account.advancePaise),
        )
        assertEquals(emptyList(), account.dueOrders)
    }

    @Test
    fun `a receipt pays picked bills first then the oldest, and collecting clears the rest but skips a cancelled bill`() {
        val id = repo.saveCustomer("9876543210", "Ravi", "", "Owner")
        // Separate sale hours fix which bill is the oldest.
        shop.now = shop.at(2026, 12, 14, 10)
        val a = sale(id, mapOf(PaymentMode.CASH to 11000, PaymentMode.DUE to 10000))
        shop.now = shop.at(2026, 12, 14, 11)
        val b = sale(id, mapOf(PaymentMode.CASH to 13000, PaymentMode.DUE to 8000))
        shop.now = shop.at(2026, 12, 14, 12)
        val c = sale(id, mapOf(PaymentMode.CASH to 16000, PaymentMode.DUE to 5000))
        // A sale wholly on credit that is then cancelled; its 21000 must not show up in anything
        // owed.
        repo.cancelBill(sale(id, mapOf(PaymentMode.DUE to 21000)), "wrong customer", "Owner")
        // Due bills are listed oldest first.
        assertEquals(listOf(a, b, c), repo.customerAccount(id).dueOrders.map { it.order.id })

        shop.now = shop.at(2026, 12, 14, 13)
        // The picked bill c is cleared first (5000), then the other 7000 goes to the oldest, a
        // (10000 owed, leaving 3000); b stays at 8000 and nothing is left for advance.
        val receipt = repo.receivePayment(id, 12000, PaymentMode.CASH, "Owner", billIds = listOf(c))
        assertEquals(listOf(billNo(c) to 5000L, billNo(a) to 7000L), receipt.paid)
        assertEquals(0L to 11000L, receipt.advancePaise to receipt.duePaise)
        assertEquals(mapOf(a to 3000L, b to 8000L), repo.outstandingDue())

        // Collecting more than the bill still owes (8000) is refused, as is collecting or
        // receiving in DUE mode.
        assertFailsWith<IllegalArgumentException> { repo.collectDue(b, PaymentMode.CASH, 8001, "Owner") }
        assertFailsWith<IllegalArgumentException> { repo.collectDue(b, PaymentMode.DUE, 1000, "Owner") }
        assertFailsWith<IllegalArgumentException> { repo.receivePayment(id, 1000, PaymentMode.DUE, "Owner") }
        // Each later step is a minute apart, so the ledger keeps them in order.
        shop.now += 60_000
        repo.collectDue(b, PaymentMode.UPI, 3000, "Owner")
        assertEquals(mapOf(a to 3000L, b to 5000L), repo.outstandingDue())
        shop.now += 60_000
        // collectAllDue returns the total collected, a's 3000 plus b's 5000; the ledger below
        // shows a paid before b.
        assertEquals(8000, repo.collectAllDue(id, PaymentMode.CARD, "Owner"))
        assertEquals(0, repo.customerDue(id))
        assertEquals(emptyMap(), repo.outstandingDue())

        val collected = repo.ledger(id).filter { it.kind == LedgerKind.COLLECTED }
        assertEquals(
            listOf(
                Triple(billNo(b), PaymentMode.UPI, 3000L),
                Triple(billNo(a), PaymentMode.CARD, 3000L),
                Triple(billNo(b), PaymentMode.CARD, 5000L),
            ),
            collected.map { Triple(it.billNos.single(), it.mode, it.creditPaise) },
        )
        assertEquals(0, repo.ledger(id).last().balancePaise)
        // The 12000 receipt plus 3000 and 8000 collected.
        assertEquals(23000, repo.customerAccount(id).receivedPaise)
    }

    @Test
    fun `an advance pays a later bill's credit at settle only as far as it goes`() {
        val id = repo.saveCustomer("9876543210", "Ravi", "", "Owner")
        // With nothing owed, the whole receipt is kept as advance.
        assertEquals(5000, repo.receivePayment(id, 5000, PaymentMode.CASH, "Owner").advancePaise)

        shop.now += 60_000
        // The 3000 on credit is met from the 5000 advance, leaving 2000 of advance and nothing
        // owed.
        val first = sale(id, mapOf(PaymentMode.CASH to 18000, PaymentMode.DUE to 3000))
        assertEquals(2000, repo.advanceBalance(id))
        assertEquals(0, repo.customerDue(id))
        // The DUE payment row stays with zero, and the covered part is recorded as an ADVANCE
        // payment.
        assertEquals(mapOf("CASH" to 18000L, "ADVANCE" to 3000L, "DUE" to 0L),
            repo.payments(first).groupBy { it.mode }.mapValues { (_, p) -> p.sumOf { it.amount_paise } })

        shop.now += 60_000
        // The remaining 2000 of advance goes against the 21000 credit, leaving 19000 owed.
        val second = sale(id, mapOf(PaymentMode.DUE to 21000))
        assertEquals(0, repo.advanceBalance(id))
        assertEquals(mapOf(second to 19000L), repo.outstandingDue())

        val ledger = repo.ledger(id)
        // Each use of advance is its own ledger row, whose note is the amount used.
        assertEquals(listOf("3000", "2000"), ledger.filter { it.kind == LedgerKind.ADVANCE_USED }.map { it.note })
        assertEquals(19000, ledger.last().balancePaise)
        val account = repo.customerAccount(id)
        // udhaar is the credit asked at settle (3000 + 21000), before advance was applied;
        // received is only the one 5000 receipt.
        assertEquals(
            listOf(24000L, 5000L, 19000L, 0L),
            listOf(account.udhaarPaise, account.receivedPaise, account.duePaise, account.advancePaise),
        )
        assertEquals(listOf(19000L, 0L), repo.customerSummaries().single().let { listOf(it.due, it.advance) })
    }

    @Test
    fun `a promise reminds from its date and is cleared once nothing is owed`() {
        val id = repo.saveCustomer("9876543210", "Ravi", "", "Owner")
        sale(id, mapOf(PaymentMode.DUE to 21000))
        repo.setPromise(id, LocalDate.of(2026, 12, 16), "salary day", "Owner")
        // No reminder before the promised day; from that day one appears with the full due.
        assertEquals(emptyList(), repo.paymentReminders(LocalDate.of(2026, 12, 15)))
        val reminder = repo.paymentReminders(LocalDate.of(2026, 12, 16)).single()
        assertEquals(
            Triple(id, 21000L, LocalDate.of(2026, 12, 16)),
            Triple(reminder.customer.id, reminder.duePaise, reminder.promiseDate),
        )

        val promise = LocalDate.of(2026, 12, 20)
        // A part payment with a new date and note replaces the old promise; 21000 - 5000 leaves
        // 16000.
        repo.receivePayment(id, 5000, PaymentMode.CASH, "Owner", promiseDate = promise, promiseNote = "rest")
        val account = repo.customerAccount(id)
        assertEquals(Triple(16000L, promise, "rest"), Triple(account.duePaise, account.promiseDate, account.promiseNote))

        // This clears the balance, so the promise is dropped even though a new date was passed.
        repo.receivePayment(id, 16000, PaymentMode.CASH, "Owner", promiseDate = LocalDate.of(2026, 12, 25))
        assertNull(repo.customer(id)!!.promise_date)
        assertEquals(emptyList(), repo.paymentReminders(LocalDate.of(2026, 12, 31)))
    }

    @Test
    fun `birthdays and anniversaries are found by month and day whatever the year`() {
        val asha = repo.saveCustomer("9000000001", "Asha", "", "Owner")
        val ravi = repo.saveCustomer("9000000002", "Ravi", "", "Owner")
        val ashaDays = CustomerDetails(birthDate = LocalDate.of(1990, 12, 14), anniversary = LocalDate.of(2015, 12, 15))
        repo.saveCustomerDetails(ashaDays, asha, "Owner")
        repo.saveCustomerDetails(CustomerDetails(birthDate = LocalDate.of(1985, 12, 15)), ravi, "Owner")
        // Only month and day are compared, so the years don't matter: the test day matches one
        // birthday, and the next day one anniversary and one birthday.
        assertEquals(listOf(asha to CustomerDay.BIRTHDAY), repo.customerDays(day).map { it.first.id to it.second })
        assertEquals(listOf(asha to CustomerDay.ANNIVERSARY, ravi to CustomerDay.BIRTHDAY),
            repo.customerDays(day.plusDays(1)).map { it.first.id to it.second })
    }
}
