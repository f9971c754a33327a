/*
 * Runs one dine-in sale from start to finish against a database file named by the first argument,
 * or example-shop.db when none is given. The owner, category, two dishes and table are looked up
 * first and created only when missing, so later runs reuse them. The bill then gets its items, a
 * KOT and a cash settlement, and is read back and printed as text.
 */
package com.pos.core.example

import com.pos.core.data.OrderType
import com.pos.core.data.PaymentMode
import com.pos.core.data.PosRepository
import com.pos.core.data.Role
import com.pos.core.db.PosDatabase
import com.pos.core.printing.BillTicket
import com.pos.core.printing.PaperWidth
import com.pos.core.printing.Receipts
import java.io.File
import java.time.ZoneId

/** Opens a shop database, sells two dishes on a table and prints the bill as text. */
fun main(args: Array<String>) {
    val file = File(args.getOrElse(0) { "example-shop.db" })
    val repo = PosRepository(PosDatabase(PosRepository.openDriver(file.path)))
    if (!repo.hasUsers()) repo.addUser("Owner", "1234", Role.OWNER, "setup")
    val mains = repo.categories().firstOrNull()?.id ?: repo.addCategory("Mains", actor = "Owner")
    val dal = repo.findByCode("DM")?.id ?: repo.addMenuItem(mains, "Dal Makhani", 22_000, shortCode = "DM", actor = "Owner")
    val naan = repo.findByCode("BN")?.id ?: repo.addMenuItem(mains, "Butter Naan", 6_000, shortCode = "BN", actor = "Owner")
    val table = repo.tables().firstOrNull()?.id ?: repo.addTable("T1", "Owner")

    // Reuses the table's OPEN bill when there is one, so items from a run go onto that bill
    // instead of a second bill for the same table.
    val billId = repo.openBillForTable(table)?.id ?: repo.createBill(OrderType.DINE_IN, table, "Owner")
    repo.addItem(billId, dal)
    repo.addItem(billId, naan, qty = 2)
    repo.sendKot(billId, "Owner")
    // The total is read after the items are added and the KOT is sent, so the single cash payment
    // covers the whole bill.
    val total = repo.bill(billId)!!.total_paise
    repo.settle(billId, mapOf(PaymentMode.CASH to total), "Owner")

    val bill = repo.bill(billId)!!
    val ticket = BillTicket(repo.outletProfile(), bill, repo.billItems(billId),
        repo.payments(billId).map { it.mode to it.amount_paise }, "T1")
    println(Receipts.bill(ticket, PaperWidth.MM58, ZoneId.of("Asia/Kolkata")).toText())
    // total_paise is whole paise, so dividing by 100.0 prints a value such as 34000 as 340.0.
    println("Bill ${bill.bill_no} ${bill.status}: ${bill.total_paise / 100.0} in ${file.path}")
}
