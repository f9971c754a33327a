/*
 * Drives CloudClient and PosRepository against a local CloudStub server, covering sign-up and
 * login, event tracking and heartbeats, database backup and restore, QR menu publishing, image
 * upload, the sync outbox count, and the guest self-order flow from fetch to accept or reject to
 * status report. Each test builds a TestShop in the JUnit temp directory and signs up on its own
 * stub, which is stopped after every test. The self-order tests follow a fixed order: sign up for
 * a device key, publish the QR menu to get table tokens, place guest orders on the stub, fetch
 * them through the client, and save them into the repository before accepting or rejecting.
 */
package com.pos.core

import com.pos.core.cloud.CloudClient
import com.pos.core.cloud.CloudError
import com.pos.core.cloud.CloudException
import com.pos.core.cloud.DeviceInfo
import com.pos.core.cloud.QrLinks
import com.pos.core.cloud.RegisterInput
import com.pos.core.cloud.qrMenuJson
import com.pos.core.data.AddonGroupInput
import com.pos.core.data.GstMode
import com.pos.core.data.OptionInput
import com.pos.core.data.OrderType
import com.pos.core.data.PosRepository
import com.pos.core.db.PosDatabase
import com.pos.core.sync.SyncConfig
import com.pos.stubs.CloudStub
import com.pos.stubs.CloudStub.GuestItem
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The cloud account, backup, QR menu and self-orders, against the CloudStub stand-in. */
class CloudTest {
    @TempDir
    lateinit var dir: File

    /**
     * JUnit 5 makes a new instance for each test method, so each test gets its own stub and
     * client, and stop() below shuts that stub after the test.
     */
    private val stub = CloudStub.start()
    private val client = CloudClient(stub.baseUrl)
    private val device = DeviceInfo("Counter 1", "desktop", "1.0")

    @AfterEach
    fun stop() = stub.stop()

    /**
     * Every call uses the same outlet, email and default phone, so a second signUp in one test
     * meets ALREADY_REGISTERED, as the error test checks.
     */
    private fun signUp(phone: String = "9876543210", password: String = "secret") = client.register(
        RegisterInput("Spice Hut", "Asha", phone, "asha@example.com", "Pune", password), device,
    )

    @Test
    fun `a guest's QR order is fetched, accepted into the table's bill and reported back`() {
        val shop = TestShop(dir)
        val repo = shop.repo
        // shop.item returns the new item's id, which guest orders then name as their menu item.
        val dal = shop.item("Dal", 15000)
        val roti = shop.item("Roti", 3000)
        val table = repo.addTable("T1")
        val key = signUp().deviceKey
        val links = client.publishQr(key, qrMenuJson(repo, true))
        // placeGuestOrder returns the order's remote id, used later to accept it and to ask the
        // stub for its status.
        val id = stub.placeGuestOrder(links.qrKey, links.tokens[table], "Ravi",
            listOf(GuestItem(dal, 2), GuestItem(roti, 3)), phone = "98765 43211", note = "less spicy")

        assertEquals(1, repo.saveSelfOrders(client.fetchQrOrders(key).orders))
        val saved = repo.newSelfOrders().single()
        assertEquals(table, saved.order.table_id)
        // The saved total is 39000 = 2 x 15000 for Dal plus 3 x 3000 for Roti, fixed when the
        // order is saved and before any menu change.
        assertEquals(39000, saved.order.total_paise)
        assertEquals(listOf("Dal" to 2L, "Roti" to 3L), saved.lines.map { it.name to it.qty })
        // Roti leaves the menu before the cashier looks at the order.
        repo.updateMenuItem(repo.menuItems().first { it.id == roti }.copy(active = 0), "Owner")
        // openSelfOrders checks each line against the current menu, so the deactivated Roti now
        // carries a problem text while Dal has none.
        assertEquals(listOf(null, "No longer available"), repo.openSelfOrders().single().lines.map { it.problem })

        // Accepting drops lines that are no longer available and lists them in skipped; the rest
        // go on a bill that becomes the table's open bill.
        val accepted = repo.acceptSelfOrder(id, "Owner")
        assertEquals(listOf("Roti"), accepted.skipped)
        assertEquals(accepted.billId, repo.openBillForTable(table)?.id)
        assertEquals(listOf(dal to 2L), repo.billItems(accepted.billId).map { it.menu_item_id to it.qty })
        // The guest's note is stored on the bill as the guest name, a colon and the note.
        assertEquals("Ravi: less spicy", repo.bill(accepted.billId)?.note)
        // Dal alone is 30000 in lines; totals add 1500 on top under the test shop's settings,
        // giving 31500.
        assertEquals(31500, repo.totals(accepted.billId).totalPaise)
        // The customer linked to the bill has the phone with its space removed, while qrCustomers
        // below keeps it as the guest typed it.
        assertEquals("9876543211" to "Ravi",
            repo.customer(repo.bill(accepted.billId)!!.customer_id!!)?.let { it.phone to it.name })
        assertEquals(listOf(id), repo.selfOrdersForBill(accepted.billId).map { it.remote_id })
        assertEquals("ACCEPTED", repo.selfOrder(id)?.order?.status)
        assertTrue(repo.newSelfOrders().isEmpty())

        // Each handled order is reported once and then marked, so unreportedSelfOrders is empty
        // afterwards and the stub lists the order as closed.
        repo.unreportedSelfOrders().forEach {
            client.reportQrStatus(key, it.remote_id, it.status == "ACCEPTED", it.reason)
            repo.markSelfOrderReported(it.remote_id)
        }
        assertEquals("accepted", stub.qrStatus(id))
        assertTrue(repo.unreportedSelfOrders().isEmpty())
        assertEquals(listOf(id), client.fetchQrOrders(key).closed)
        // accepted_paise holds the order's saved 39000, not the 31500 billed after Roti was
        // skipped.
        val guest = repo.qrCustomers().single()
        assertEquals(listOf("98765 43211", "Ravi", 1L, 39000L),
            listOf(guest.phone, guest.name, guest.orders, guest.accepted_paise))
    }

    @Test
    fun `an owner registers, is refused a wrong password, logs in, beats and logs out`() {
        val repo = TestShop(dir).repo
        // A fresh repository needs the welcome step until an offline mode is chosen or an account
        // is saved.
        assertTrue(CloudClient.needsWelcome(repo))
        repo.putSetting(CloudClient.KEY_MODE, CloudClient.MODE_OFFLINE)
        assertFalse(CloudClient.needsWelcome(repo))
        val first = signUp()
        val refused = assertFailsWith<CloudException> { client.login("9876543210", "wrong", device) }
        assertEquals(CloudError.BAD_CREDENTIALS, refused.error)

        // The email is given with surrounding spaces and other case and still reaches the account
        // made at sign-up, with the same refId.
        val account = client.login(" ASHA@example.com ", "secret", device)
        assertEquals(first.refId, account.refId)
        assertEquals("Spice Hut", account.outletName)
        // saveAccount writes the account and base URL into settings, and accountFrom reads back an
        // equal account.
        CloudClient.saveAccount(repo, account, client.baseUrl)
        assertEquals(account, CloudClient.accountFrom(repo))
        assertFalse(CloudClient.needsWelcome(repo))
        assertEquals("active", client.status(account.deviceKey))
        // track only queues events locally; the heartbeat below sends them, leaving pendingEvents
        // at 0.
        client.track("bill_settled", mapOf("mode" to "CASH"))
        client.track("kot_sent")
        assertEquals("active", client.heartbeat(account.deviceKey, "1.0", 3, 45000))
        assertEquals(0, client.pendingEvents())

        // After logout the device key is refused with INVALID_DEVICE; clearAccount then removes
        // the saved account and sync settings, so the welcome step is needed again.
        client.logout(account.deviceKey)
        assertEquals(CloudError.INVALID_DEVICE,
            assertFailsWith<CloudException> { client.status(account.deviceKey) }.error)
        CloudClient.clearAccount(repo)
        assertNull(CloudClient.accountFrom(repo))
        assertNull(SyncConfig.fromSettings(repo))
        assertTrue(CloudClient.needsWelcome(repo))
    }

    @Test
    fun `the default base URL comes from the system property`() {
        // The old value is put back in finally, or the property cleared, so later tests that build
        // a default CloudClient are not affected.
        val before = System.getProperty(CloudClient.SYSTEM_PROPERTY)
        try {
            System.setProperty(CloudClient.SYSTEM_PROPERTY, stub.baseUrl)
            val byDefault = CloudClient()
            assertEquals(stub.baseUrl, byDefault.baseUrl)
            assertEquals("active", byDefault.status(signUp().deviceKey))
        } finally {
            if (before == null) System.clearProperty(CloudClient.SYSTEM_PROPERTY)
            else System.setProperty(CloudClient.SYSTEM_PROPERTY, before)
        }
    }

    @Test
    fun `a backup of the live database restores in its place with the rows it had`() {
        val shop = TestShop(dir)
        shop.item("Dal", 15000)
        val key = signUp().deviceKey
        val restored = File(dir, "download/restored.db")
        // Before any upload there is no backup, so the download returns false.
        assertFalse(client.downloadLatestBackup(key, restored))

        // uploadBackup reads the live database through the open driver and returns the time that
        // the next login reports as backupAt.
        val at = client.uploadBackup(key, shop.driver, PosDatabase.Schema.version)
        val account = client.login("9876543210", "secret", device)
        assertEquals(true to at, account.hasBackup to account.backupAt)
        shop.item("Soup", 9000) // after the backup
        // The download holds the state at upload time, so Soup, added afterwards, is missing once
        // it is restored.
        assertTrue(client.downloadLatestBackup(key, restored))
        assertTrue(CloudClient.isSqliteFile(restored))

        // The driver is closed before the file is replaced; replaceDatabase keeps the old file as
        // shop.db.before-restore and leaves no shop.db-wal behind.
        shop.driver.close()
        CloudClient.replaceDatabase(shop.file, restored)
        assertTrue(File(dir, "shop.db.before-restore").isFile)
        assertFalse(File(dir, "shop.db-wal").exists())
        val driver = PosRepository.openDriver(shop.file.path)
        try {
            // A new repository is opened on the restored file with the shop's zone and clock to
            // read back what it holds.
            val back = PosRepository(PosDatabase(driver), shop.zone, 4) { shop.now }
            assertEquals(listOf("Dal" to 15000L), back.menuItems().map { it.name to it.price_paise })
            assertEquals(listOf("Owner"), back.users().map { it.name })
        } finally {
            driver.close()
        }
    }

    @Test
    fun `the QR menu is published with table links and photos go up and come back`() {
        val shop = TestShop(dir)
        val repo = shop.repo
        shop.item("Dal", 15000)
        val t1 = repo.addTable("T1")
        val account = signUp()
        // Passing true builds the menu with its enabled flag set; the stub stores the JSON
        // unchanged.
        val json = qrMenuJson(repo, true)
        val links = client.publishQr(account.deviceKey, json)
        assertEquals(json, stub.publishedMenu(links.qrKey))
        // A table's URL is the site's /order/ page with the QR key in o and the table's token in
        // t; a table that got no token yields null.
        assertEquals("${client.siteUrl()}/order/?o=${links.qrKey}&t=${links.tokens[t1]}", links.url(t1))
        // tokensText and parseTokens round-trip the table-to-token map.
        assertEquals(links.tokens, QrLinks.parseTokens(links.tokensText()))
        assertNull(links.url(t1 + 1))

        val photo = File(dir, "dal.jpg").apply { writeBytes(byteArrayOf(-1, -40, 1, 2, 3)) }
        // The stored image is named after the file, so the returned URL equals imageUrl for the
        // account's refId and dal.jpg; downloadImage gives back the same bytes, and null for an
        // image never uploaded.
        val url = client.uploadImage(account.deviceKey, photo)
        assertEquals(client.imageUrl(account.refId, "dal.jpg"), url)
        assertEquals(listOf<Byte>(-1, -40, 1, 2, 3), client.downloadImage(url)?.toList())
        assertNull(client.downloadImage(client.imageUrl(account.refId, "none.jpg")))
    }

    @Test
    fun `logging in stores the sync settings and the outbox counts what the triggers queue`() {
        val repo = TestShop(dir).repo
        assertNull(SyncConfig.fromSettings(repo))
        signUp()
        val account = client.login("9876543210", "secret", device)
        CloudClient.saveAccount(repo, account, client.baseUrl)
        assertEquals(SyncConfig(client.baseUrl, account.deviceId, account.outletId, account.deviceKey),
            SyncConfig.fromSettings(repo))

        // queued is what the shop setup already put in the outbox; setting last_pushed_id to it
        // marks all of that as pushed, so the count drops to 0.
        val queued = repo.unsyncedCount()
        repo.putSetting("sync.last_pushed_id", "$queued")
        assertEquals(0, repo.unsyncedCount())
        repo.addTable("T1") // the table and its audit row
        assertEquals(2, repo.unsyncedCount())
        repo.putSetting("outlet.name", "Spice Hut") // shared with the other devices
        repo.putSetting("printer.width", "58") // this device only
        assertEquals(3, repo.unsyncedCount())
        // Another device key starts the counters over.
        CloudClient.saveAccount(repo, client.login("9876543210", "secret", device), client.baseUrl)
        // A new login brings a new device key, and saving it blanks the COUNTER_SETTINGS, so every
        // queued row counts again: the earlier queued plus the 3 added here.
        assertEquals(queued + 3, repo.unsyncedCount())
    }

    @Test
    fun `a table order joins the table's open bill with its size and add-ons, a walk-up order is a takeaway`() {
        val shop = TestShop(dir)
        val repo = shop.repo
        val pizza = shop.item("Pizza", 20000)
        repo.saveOptions(pizza, listOf(OptionInput("Regular", 20000), OptionInput("Large", 30000)),
            listOf(AddonGroupInput("Toppings", 0, 2,
                listOf(OptionInput("Cheese", 3000), OptionInput("Olive", 2000)))), "Owner")
        val opts = repo.options(pizza)
        val large = opts.variants.first { it.name == "Large" }.id
        val cheese = opts.addons.first { it.name == "Cheese" }.id
        val table = repo.addTable("T2")
        // The table already has an open bill with a note, so the table order joins it rather than
        // opening another.
        val open = repo.createBill(OrderType.DINE_IN, table, "Owner")
        repo.setNote(open, "window seat", "Owner")
        val key = signUp().deviceKey
        val links = client.publishQr(key, qrMenuJson(repo, true))
        val atTable = stub.placeGuestOrder(links.qrKey, links.tokens[table], "Ravi",
            listOf(GuestItem(pizza, 1, large, listOf(cheese))), note = "extra hot")
        // A null token places the order without a table.
        val walkUp = stub.placeGuestOrder(links.qrKey, null, "Meena", listOf(GuestItem(pizza, 2, large)))
        val fetched = client.fetchQrOrders(key).orders
        assertEquals(2, repo.saveSelfOrders(fetched))
        // The same fetched list saved again stores nothing: orders already held under their remote
        // id are skipped, while the copy below under a new id is stored.
        assertEquals(0, repo.saveSelfOrders(fetched))
        // An order for a table this shop does not have is kept without the table.
        val lost = fetched.first { it.remoteId == walkUp }.copy(remoteId = "ord-lost", tableId = table + 7)
        assertEquals(1, repo.saveSelfOrders(listOf(lost)))
        assertNull(repo.selfOrder("ord-lost")?.order?.table_id)

        // The table order lands on the existing bill as one line of Large 30000 plus Cheese 3000 =
        // 33000, and its note is added after the bill's own with a bar between.
        assertEquals(open, repo.acceptSelfOrder(atTable, "Owner").billId)
        val line = repo.billItems(open).single()
        assertEquals(listOf("Pizza", 33000L, 1L),
            listOf(line.name_snapshot.substringBefore(" "), line.unit_price_paise, line.qty))
        assertEquals("window seat | Ravi: extra hot", repo.bill(open)?.note)

        // With no table the order opens a TAKEAWAY bill with no table; two Large pizzas give one
        // line of 30000 x 2.
        val takeaway = repo.acceptSelfOrder(walkUp, "Owner").billId
        assertEquals(listOf(OrderType.TAKEAWAY.name, null),
            repo.bill(takeaway)?.let { listOf(it.order_type, it.table_id) })
        assertEquals(listOf(30000L to 2L), repo.billItems(takeaway).map { it.unit_price_paise to it.qty })
        // A handled order is not handled a second time.
        assertFailsWith<IllegalArgumentException> { repo.acceptSelfOrder(walkUp, "Owner") }
        assertFailsWith<IllegalArgumentException> { repo.rejectSelfOrder(walkUp, "late", "Owner") }
        // The refused second accept added no line.
        assertEquals(1, repo.billItems(takeaway).size)
    }

    @Test
    fun `a rejected order and one with nothing left on the menu are not billed`() {
        val shop = TestShop(dir)
        val repo = shop.repo
        val dal = shop.item("Dal", 15000)
        val soup = shop.item("Soup", 9000)
        val key = signUp().deviceKey
        val links = client.publishQr(key, qrMenuJson(repo, true))
        val late = stub.placeGuestOrder(links.qrKey, null, "Ravi", listOf(GuestItem(dal)), phone = "9876543211")
        val gone = stub.placeGuestOrder(links.qrKey, null, "", listOf(GuestItem(soup, 2)), phone = "9876543211")
        repo.saveSelfOrders(client.fetchQrOrders(key).orders)
        // Making Soup open-price after the orders were saved leaves its order with nothing
        // billable, so accepting it throws and it stays NEW.
        repo.setOpenPrice(soup, true, "Owner")

        assertFailsWith<IllegalArgumentException> { repo.acceptSelfOrder(gone, "Owner") }
        assertEquals("NEW", repo.selfOrder(gone)?.order?.status)
        // The reason is stored trimmed, and a rejected order has no bill.
        repo.rejectSelfOrder(late, "  kitchen closed ", "Owner")
        val rejected = repo.unreportedSelfOrders().single()
        assertEquals(listOf(late, "REJECTED", "kitchen closed", null),
            listOf(rejected.remote_id, rejected.status, rejected.reason, rejected.bill_id))
        client.reportQrStatus(key, late, false, rejected.reason)
        assertEquals("rejected" to "kitchen closed", stub.qrStatus(late) to stub.qrReason(late))
        // Only the order still NEW stays open, and no bill was created by either order.
        assertEquals(listOf(gone), repo.openSelfOrders().map { it.id })
        assertTrue(repo.openBills().isEmpty())
        // Both orders share one phone, so they count as one guest with 2 orders named Ravi, though
        // the later order gave an empty name; accepted_paise is 0 since nothing was accepted.
        val guest = repo.qrCustomers().single()
        assertEquals(listOf("Ravi", 2L, 0L), listOf(guest.name, guest.orders, guest.accepted_paise))
    }

    @Test
    fun `cloud calls fail with their error`() {
        val key = signUp().deviceKey
        // A second sign-up with the same details fails with ALREADY_REGISTERED.
        assertEquals(CloudError.ALREADY_REGISTERED, assertFailsWith<CloudException> { signUp() }.error)
        client.track("report_opened")
        client.track("bill_printed")
        // A heartbeat with an unknown key fails with INVALID_DEVICE and leaves both tracked events
        // queued.
        assertEquals(CloudError.INVALID_DEVICE,
            assertFailsWith<CloudException> { client.heartbeat("nobody", "1.0", 0, 0) }.error)
        assertEquals(2, client.pendingEvents())
        client.track("day_closed")
        // The next good heartbeat sends all three queued events in the order they were tracked.
        client.heartbeat(key, "1.0", 0, 0)
        assertEquals(listOf("report_opened", "bill_printed", "day_closed"), stub.lastEvents)
        // The queue holds at most 500 events, and one heartbeat takes 100 of them off, leaving
        // 400.
        repeat(600) { client.track("item_added") }
        assertEquals(500, client.pendingEvents())
        assertEquals("active", client.heartbeat(key, "1.0", 0, 0))
        assertEquals(400, client.pendingEvents())
        stub.stop()
        // With the stub stopped the call cannot connect and fails with NO_INTERNET.
        assertEquals(CloudError.NO_INTERNET, assertFailsWith<CloudException> { client.status(key) }.error)
    }

    @Test
    fun `a file that is not a database is never restored`() {
        // A download whose contents fail isSqliteFile makes replaceDatabase throw before shop.db
        // is touched, so the current text survives.
        val shop = File(dir, "shop.db").apply { writeText("current") }
        val bad = File(dir, "download.db").apply { writeText("SQLite format 2") }
        assertFalse(CloudClient.isSqliteFile(bad))
        assertFailsWith<IllegalArgumentException> { CloudClient.replaceDatabase(shop, bad) }
        assertEquals("current", shop.readText())
    }

    @Test
    fun `the QR menu leaves out open-price items and notes tax only when it is added`() {
        val shop = TestShop(dir)
        val repo = shop.repo
        val dal = shop.item("Dal \"special\"", 15000)
        val market = shop.item("Fish", 0, category = "Market")
        repo.setOpenPrice(market, true, "Owner")
        // The menu JSON is parsed back with MiniJson so its fields can be checked; false is
        // passed, so enabled comes out false.
        fun menu() = CloudClient.MiniJson(qrMenuJson(repo, false)).parse() as Map<*, *>
        val m = menu()
        assertEquals(false, m["enabled"])
        // Only Dal appears: the open-price Fish is left out, and the quotes in Dal's name survive
        // the JSON round trip.
        assertEquals(listOf(listOf(dal, "Dal \"special\"", 15000L)),
            (m["items"] as List<*>).map { (it as Map<*, *>).let { i -> listOf(i["id"], i["name"], i["pricePaise"]) } })
        // The Market category is dropped along with its only item.
        assertEquals(listOf("Mains"), (m["categories"] as List<*>).map { (it as Map<*, *>)["name"] })
        // Under the shop's starting GST mode the menu carries a tax note, while INCLUSIVE and NONE
        // give an empty one.
        assertTrue((m["taxNote"] as String).isNotEmpty())
        repo.setGstMode(GstMode.INCLUSIVE, "Owner")
        assertEquals("", menu()["taxNote"])
        repo.setGstMode(GstMode.NONE, "Owner")
        assertEquals("", menu()["taxNote"])
    }
}
