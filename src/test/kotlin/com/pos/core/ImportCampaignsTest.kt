/*
 * Tests menu import from spreadsheets and CSV, item photos, WhatsApp campaign queuing and sending,
 * and outside-sales import. The xlsx and csv helpers write input files into the temporary folder.
 * MenuImport.readTable turns them into rows, and a preview maps the columns and reports skipped
 * rows by sheet row number. The repository then applies the result. Campaign tests drive a queue:
 * create or queueForToday adds messages, next hands one out, and the caller sends it and reports
 * through record. waitMs says when the next send may go, and the shop clock is moved by hand
 * across hours, days and weekdays.
 */
package com.pos.core

import com.pos.core.data.AddonGroupInput
import com.pos.core.data.Audience
import com.pos.core.data.Campaigns
import com.pos.core.data.CustomerDetails
import com.pos.core.data.ImageStore
import com.pos.core.data.ImportField
import com.pos.core.data.MenuImport
import com.pos.core.data.MessageSender
import com.pos.core.data.OptionInput
import com.pos.core.data.OrderType
import com.pos.core.data.OutletProfile
import com.pos.core.data.PaymentMode
import com.pos.core.data.SalesImport
import com.pos.core.data.SendOutcome
import com.pos.core.data.SoldLine
import com.pos.core.data.StockUse
import com.pos.core.data.WaSettings
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ImportCampaignsTest {
    @TempDir
    lateinit var dir: File

    /**
     * Lazy because the temporary folder is injected only after the instance is built.
     */
    private val shop by lazy { TestShop(dir) }
    private val repo get() = shop.repo

    /**
     * Writes [rows] as a spreadsheet program saves a workbook: text in shared strings, empty cells and rows
     * of empty cells left out, a row with no cells written as a formatted empty row.
     */
    private fun xlsx(name: String, rows: List<List<Any?>>): File {
        // Each distinct text value is stored once, and a cell refers to it by its index in this
        // list.
        val strings = rows.flatten().filterIsInstance<String>().distinct()
        // Only & and < are escaped, enough for text inside an element.
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
        // Row numbers come from the list index, so a left-out row leaves a gap and later rows keep
        // their sheet numbers.
        val sheet = rows.mapIndexedNotNull { r, cells ->
            val body = cells.mapIndexedNotNull { c, v ->
                val ref = "${'A' + c}${r + 1}"
                // Text goes by shared-string index, while numbers are written inline with a style
                // index.
                when (v) {
                    null -> null
                    is String -> "<c r=\"$ref\" t=\"s\"><v>${strings.indexOf(v)}</v></c>"
                    else -> "<c r=\"$ref\" s=\"1\"><v>$v</v></c>"
                }
            }.joinToString("").ifEmpty {
                // Returns from the row lambda: a row of only null cells is left out entirely, and
                // a row with no cells becomes a bare row element.
                return@mapIndexedNotNull if (cells.isEmpty()) "<row r=\"${r + 1}\" ht=\"15\" customHeight=\"1\"/>" else null
            }
            "<row r=\"${r + 1}\" spans=\"1:${cells.size}\">$body</row>"
        }.joinToString("")
        val oxml = "http://schemas.openxmlformats.org"
        val rel = "$oxml/officeDocument/2006/relationships"
        fun part(name: String, type: String) =
            "<Override PartName=\"/xl/$name\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.$type+xml\"/>"
        // The five parts a minimal workbook needs: content types, the workbook, its relationships,
        // one sheet named Menu, and the shared strings.
        val parts = mapOf(
            "[Content_Types].xml" to "<Types xmlns=\"$oxml/package/2006/content-types\">" +
                "<Default Extension=\"xml\" ContentType=\"application/xml\"/>" +
                part("workbook.xml", "sheet.main") + part("worksheets/sheet1.xml", "worksheet") +
                part("sharedStrings.xml", "sharedStrings") + "</Types>",
            "xl/workbook.xml" to "<workbook xmlns=\"$oxml/spreadsheetml/2006/main\" xmlns:r=\"$rel\">" +
                "<sheets><sheet name=\"Menu\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels" to "<Relationships xmlns=\"$oxml/package/2006/relationships\">" +
                "<Relationship Id=\"rId1\" Type=\"$rel/worksheet\" Target=\"worksheets/sheet1.xml\"/>" +
                "<Relationship Id=\"rId2\" Type=\"$rel/sharedStrings\" Target=\"sharedStrings.xml\"/></Relationships>",
            "xl/worksheets/sheet1.xml" to "<worksheet xmlns=\"$oxml/spreadsheetml/2006/main\"><sheetData>$sheet</sheetData></worksheet>",
            "xl/sharedStrings.xml" to "<sst xmlns=\"$oxml/spreadsheetml/2006/main\" count=\"${strings.size}\"" +
                " uniqueCount=\"${strings.size}\">" +
                strings.joinToString("") { "<si><t xml:space=\"preserve\">${esc(it)}</t></si>" } + "</sst>",
        )
        val file = File(dir, name)
        ZipOutputStream(file.outputStream()).use { zip ->
            for ((path, text) in parts) {
                zip.putNextEntry(ZipEntry(path))
                // Every part is written with an XML declaration in front.
                zip.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n$text".toByteArray())
                zip.closeEntry()
            }
        }
        return file
    }

    /**
     * Writes the text unchanged, so a byte-order mark, line endings and separators reach the
     * reader as given.
     */
    private fun csv(name: String, text: String) = File(dir, name).apply { writeText(text) }

    /** A paid takeaway bill for [customerId] at the shop's current time. */
    private fun paidBill(customerId: Long, itemId: Long) {
        // Settled in cash for exactly the bill total, so the visit counts with nothing owed.
        val bill = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        repo.addItem(bill, itemId)
        repo.setBillCustomer(bill, customerId, "Owner")
        repo.settle(bill, mapOf(PaymentMode.CASH to repo.bill(bill)!!.total_paise), "Owner")
    }

    // ---- J6 menu import ----

    @Test
    fun `menu saved as xlsx imports categories items and sizes and updates an item already there`() {
        // An item already on the menu in an existing category, which the import must update rather
        // than add.
        val tikka = shop.item("Paneer Tikka", 20000, category = "Starters")
        // Sheet row 5 is empty, row 6 holds one null and is not written, row 7 has no name and row
        // 8 has a price that is not a number.
        val file = xlsx("Menu.xlsx", listOf(
            listOf("Item Name", "Category", "Price", "Size", "Veg/Non Veg", "GST"),
            listOf("Paneer Tikka", "Starters", 260, null, "Veg", 0.05),
            listOf("Chicken Pizza", "Pizza & Pasta", 300, "Regular", "Non Veg", 18),
            listOf("Chicken Pizza", "Pizza & Pasta", 450.5, "Large", "Non Veg", 18),
            listOf(),
            listOf(null),
            listOf(null, "Starters", 90),
            listOf("Dal Fry", "Mains", "ask"),
        ))
        val p = MenuImport.preview(MenuImport.readTable(file))
        // Skipped rows are reported by sheet row number; the two blank rows are ignored without a
        // reason.
        assertEquals(listOf(7 to "no item name", 8 to "price \"ask\" is not a number"), p.skipped)
        assertEquals(3, p.rows.size)

        // An open item is rung up on a bill first; the category list below still shows only the
        // two menu categories.
        repo.addOpenItem(repo.createBill(OrderType.TAKEAWAY, null, "Owner"), "Water", 2000, "Owner")
        val result = repo.importMenu(p.rows, "Owner")
        // One new category, one new item, the existing item updated, and two sizes from the two
        // pizza rows.
        assertEquals(listOf(1, 1, 1, 2), result.run { listOf(categoriesCreated, itemsCreated, itemsUpdated, sizesSaved) })
        assertEquals(listOf("Starters", "Pizza & Pasta"), repo.allCategories().map { it.name })
        val pizza = repo.menuItems().single { it.name == "Chicken Pizza" }
        // Rupees become paise and a GST of 18 becomes 1800 basis points; the item's price is the
        // Regular row's 300.
        assertEquals(listOf(30000L, 1800L, "NON_VEG"), listOf(pizza.price_paise, pizza.tax_rate_bp, pizza.food_type))
        assertEquals(listOf("Regular" to 30000L, "Large" to 45050L),
            repo.options(pizza.id).variants.map { it.name to it.price_paise })
        // The existing item's price moves from 20000 to 26000 paise.
        assertEquals(26000L, repo.menuItems().single { it.id == tikka }.price_paise)
    }

    @Test
    fun `csv menu with a title row, semicolons, quotes and codes maps each column`() {
        // A byte-order mark, a title row of empty fields, semicolon separators, CRLF endings and a
        // name with doubled quotes.
        val file = csv("menu.csv", "\uFEFFOur menu;;;;\r\n" +
            "Dish Name;Menu Category;Rate;Online Selling Price (Rs);Short Code;Item Type\r\n" +
            "\"Butter \"\"Special\"\" Naan\";Breads;Rs.1,299.50;₹1,400;A-12;Egg\r\n" +
            "Lassi;;45;-5;7;\r\n")
        val rows = MenuImport.preview(MenuImport.readTable(file)).rows
        // Currency labels and thousands separators are dropped ("Rs.1,299.50" gives 129950 paise),
        // the hyphen leaves the short code, and Egg maps to EGG.
        assertEquals(listOf("Butter \"Special\" Naan", "Breads", 129950L, 140000L, "A12", null, "EGG"),
            with(rows[0]) { listOf(name, category, pricePaise, onlinePricePaise, shortCode, numCode, foodType) })
        // An empty category falls back to the default, a negative online price is dropped, an
        // all-digit code goes to numCode and an empty type reads as VEG.
        assertEquals(listOf("Lassi", MenuImport.DEFAULT_CATEGORY, 4500L, null, null, "7", "VEG"),
            with(rows[1]) { listOf(name, category, pricePaise, onlinePricePaise, shortCode, numCode, foodType) })

        // Without a price column nothing is imported; the preview names the missing field and the
        // column it could not use.
        val noPrice = MenuImport.preview(listOf(listOf("Name", "Category", "Notes"), listOf("Tea", "Drinks", "hot")))
        assertEquals(listOf(ImportField.PRICE), noPrice.missingColumns)
        assertEquals(listOf("Notes"), noPrice.unusedColumns)
        assertTrue(noPrice.rows.isEmpty())
    }

    @Test
    fun `importing an item again keeps the stock its sizes and add-ons use`() {
        val pizza = shop.item("Chicken Pizza", 30000, category = "Pizza")
        val cheese = repo.addInventoryItem("Cheese", "kg", 0, "Owner")
        val olives = repo.addInventoryItem("Olives", "kg", 0, "Owner")
        // The Regular size uses 100 of Cheese and the Olives add-on uses 20 of Olives.
        repo.saveOptions(pizza, listOf(OptionInput("Regular", 30000, stock = listOf(StockUse(cheese, 100)))),
            listOf(AddonGroupInput("Toppings", 0, 2, listOf(OptionInput("Olives", 2000, stock = listOf(StockUse(olives, 20)))))),
            "Owner")

        // Imports the same item and size again at a new price.
        val sheet = MenuImport.readTable(csv("again.csv", "Name,Category,Price,Size\nChicken Pizza,Pizza,320,Regular\n"))
        repo.importMenu(MenuImport.preview(sheet).rows, "Owner")

        // After the import the size and the add-on still point at their stock items.
        assertEquals(setOf(Triple("SIZE", "Regular", cheese), Triple("ADDON", "Olives", olives)),
            repo.optionRecipes(pizza).map { Triple(it.option_kind, it.option_name, it.inventory_item_id) }.toSet())
        // The size's price becomes 32000 paise, and no second size is added.
        assertEquals(32000L, repo.options(pizza).variants.single().price_paise)
    }

    // ---- J7 item photos ----

    @Test
    fun `a picture is shrunk into the images folder, found again by name and put on an item`() {
        val png = File(dir, "dish.png")
        // A 1200 by 800 picture with its left half orange.
        ImageIO.write(BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().run { color = Color.ORANGE; fillRect(0, 0, 600, 800); dispose() }
        }, "png", png)
        val store = ImageStore(File(dir, "images"))
        // Importing the same file again gives back the same name.
        val name = store.import_(png)
        assertEquals(name, store.import_(png))
        assertTrue(store.has(name))
        val bytes = store.file(name).readBytes()
        // Shrunk to half each way, keeping the 3:2 shape.
        assertEquals(600 to 400, ImageIO.read(store.file(name)).let { it.width to it.height })

        val item = shop.item("Thali", 15000)
        repo.setItemImage(item, name, "Owner")
        // menuImages lists only names set on items, so clearing the image empties it.
        assertEquals(listOf(name), repo.menuImages())
        repo.setItemImage(item, null, "Owner")
        assertTrue(repo.menuImages().isEmpty())

        // A second store receiving the bytes under the name the first one gave.
        val other = ImageStore(File(dir, "copy"))
        assertTrue(other.save(name, bytes))
        assertTrue(other.has(name))
        // save returns false for a different name with the same bytes and for a name that leads
        // out of the folder; has and setItemImage refuse such a path too.
        assertFalse(other.save("0123456789abcdef0123.jpg", bytes))
        assertFalse(other.save("../shop.jpg", bytes))
        assertFalse(store.has("../shop.db"))
        assertFailsWith<IllegalArgumentException> { repo.setItemImage(item, "../shop.db", "Owner") }
        // A file with a picture's extension but text inside is refused.
        assertFailsWith<IllegalArgumentException> { store.import_(csv("notes.png", "not a picture")) }
    }

    // ---- J23 WhatsApp campaigns ----

    @Test
    fun `a campaign and a birthday wish go out through the sender and stop opts a number out`() {
        repo.saveOutletProfile(OutletProfile(name = "Spice Hut"), "Owner")
        val campaigns = Campaigns(shop.db, repo)
        // Sending hours and the daily cap are stored and read back unchanged.
        campaigns.saveSettings(WaSettings(fromHour = 9, toHour = 22, dailyCap = 5))
        assertEquals(WaSettings(fromHour = 9, toHour = 22, dailyCap = 5), campaigns.settings())
        val dosa = shop.item("Dosa", 10000)
        // One customer bought today, one is last seen 40 days back, one has a number starting with
        // 1, and one has no visit but a birthday on the test day.
        val asha = repo.saveCustomer("+91 98765 43210", "Asha Rao", "", "Owner")
        val bala = repo.saveCustomer("09123456780", "Bala", "", "Owner")
        val chitra = repo.saveCustomer("1234567890", "Chitra", "", "Owner")
        val dev = repo.saveCustomer("7000000001", "Dev Kumar", "", "Owner")
        paidBill(asha, dosa)
        paidBill(chitra, dosa)
        val today = shop.now
        shop.now = today - 40L * 86_400_000
        paidBill(bala, dosa)
        shop.now = today
        repo.saveCustomerDetails(CustomerDetails(birthDate = LocalDate.of(1990, 12, 14)), dev, "Owner")

        // The number starting with 1 is in no audience; the 40-day visit falls outside
        // VISITED_30_DAYS and into NOT_SEEN_30_DAYS; the customer with no visits is only in ALL.
        assertEquals(listOf(asha, bala, dev), campaigns.audience(Audience.ALL, today).map { it.customerId })
        // Phones are held with 91 in front of the ten digits.
        assertEquals(listOf("919876543210"), campaigns.audience(Audience.VISITED_30_DAYS, today).map { it.phone })
        assertEquals(listOf(bala), campaigns.audience(Audience.NOT_SEEN_30_DAYS, today).map { it.customerId })

        // create queues at once for the matching customer, returns how many it queued and records
        // the run day.
        assertEquals(1, campaigns.create("Hi {name}, 20% off at {outlet}", Audience.VISITED_30_DAYS, null, today))
        assertEquals(listOf("2026-12-14"), campaigns.campaigns().map { it.last_run })
        // queueForToday adds the birthday wish; a second call the same day adds nothing.
        assertEquals(1, campaigns.queueForToday(today))
        assertEquals(0, campaigns.queueForToday(today))

        // A fake sender that records every message and reports only the first customer's number as
        // good.
        val sender = object : MessageSender {
            val sent = mutableListOf<Pair<String, String>>()
            override fun send(phone: String, text: String): SendOutcome {
                sent += phone to text
                return if (phone == "919876543210") SendOutcome.SENT else SendOutcome.BAD_NUMBER
            }
        }
        var last: Long? = null
        // waitMs returns null when a send may go now; last is the previous send time and 1000 ms
        // the gap, so the clock moves 1000 ms after each send.
        while (campaigns.waitMs(shop.now, last, 1000) == null) {
            val m = campaigns.next() ?: break
            campaigns.record(m, sender.send(m.phone, m.body), shop.now)
            last = shop.now
            shop.now += 1000
        }
        // The campaign text gets the opt-out line appended; the birthday wish is the default
        // template filled in, without it.
        assertEquals(listOf(
            "919876543210" to "Hi Asha, 20% off at Spice Hut" + Campaigns.STOP_LINE,
            "917000000001" to WaSettings.DEFAULT_BIRTHDAY.replace("{name}", "Dev").replace("{outlet}", "Spice Hut"),
        ), sender.sent)
        // A BAD_NUMBER outcome is counted as FAILED.
        assertEquals(mapOf("FAILED" to 1L, "SENT" to 1L), campaigns.countsToday(shop.now))
        assertEquals(listOf("BIRTHDAY" to "FAILED", "CAMPAIGN" to "SENT"), campaigns.recent().map { it.kind to it.status })

        // stop matches the number in another spelling and opts it out; an unusable number returns
        // false.
        assertTrue(campaigns.stop("+91 98765-43210", shop.now))
        assertFalse(campaigns.stop("12345", shop.now))
        assertEquals(listOf(bala, dev), campaigns.audience(Audience.ALL, shop.now).map { it.customerId })
    }

    @Test
    fun `the sender waits outside the hours, at the daily cap and for the gap`() {
        val campaigns = Campaigns(shop.db, repo)
        campaigns.saveSettings(WaSettings(fromHour = 10, toHour = 20, dailyCap = 1))
        val hour = 3_600_000L
        // With hours 10 to 20, one minute before opening and 20:00 sharp both wait one hour, so
        // the closing hour is outside the window.
        assertEquals(hour, campaigns.waitMs(shop.at(2026, 12, 14, 9, 59), null, 5000))
        assertEquals(hour, campaigns.waitMs(shop.at(2026, 12, 14, 20, 0), null, 5000))
        // Last send 3000 ms ago with a 5000 ms gap leaves 2000 ms; at exactly 5000 ms there is no
        // wait.
        assertEquals(2000L, campaigns.waitMs(shop.now, shop.now - 3000, 5000))
        assertNull(campaigns.waitMs(shop.now, shop.now - 5000, 5000))

        repo.saveCustomer("9876543210", "Asha", "", "Owner")
        campaigns.create("Offer", Audience.ALL, null, shop.now)
        campaigns.record(campaigns.next()!!, SendOutcome.SENT, shop.now)
        // With a cap of 1 and one SENT today the sender waits an hour; the next day at opening it
        // may send again.
        assertEquals(hour, campaigns.waitMs(shop.now, null, 5000))
        assertNull(campaigns.waitMs(shop.at(2026, 12, 15, 10, 0), null, 5000))
    }

    @Test
    fun `a failed send is retried after untried ones and given up after three tries`() {
        val campaigns = Campaigns(shop.db, repo)
        repo.saveCustomer("9876543210", "Asha", "", "Owner")
        repo.saveCustomer("9876543211", "Bala", "", "Owner")
        campaigns.create("Offer", Audience.ALL, null, shop.now)
        val first = campaigns.next()!!
        // NOT_LOGGED_IN does not use up a try: the same message comes back next.
        campaigns.record(first, SendOutcome.NOT_LOGGED_IN, shop.now)
        assertEquals(first.id, campaigns.next()!!.id)
        // After a FAILED try the untried message comes first.
        campaigns.record(first, SendOutcome.FAILED, shop.now)
        // next does not take the message off the queue, so the call below returns the same one.
        assertEquals("919876543211", campaigns.next()!!.phone)
        campaigns.record(campaigns.next()!!, SendOutcome.SENT, shop.now)
        // Two more failures make three, after which the message is given up and next returns null.
        repeat(2) {
            val m = campaigns.next()!!
            assertEquals(first.id, m.id)
            campaigns.record(m, SendOutcome.FAILED, shop.now)
        }
        assertNull(campaigns.next())
        // tries counts only the FAILED sends, not the NOT_LOGGED_IN one.
        assertEquals(listOf("FAILED" to 3L, "SENT" to 1L),
            campaigns.recent().sortedBy { it.id }.map { it.status to it.tries })
    }

    @Test
    fun `a weekly campaign is queued again on its weekday unless paused, and stop drops what is queued`() {
        val campaigns = Campaigns(shop.db, repo)
        repo.saveCustomer("9876543210", "Asha", "", "Owner")
        // 14 December 2026 is a Monday.
        assertEquals(1, campaigns.create("Monday thali {name}", Audience.ALL, 1, shop.now))
        val id = campaigns.campaigns().single().id
        // Weekday 1 had create queue the first run at once; a week later the campaign is queued
        // again, once.
        shop.now = shop.at(2026, 12, 21, 11)
        assertEquals(1, campaigns.queueForToday(shop.now))
        assertEquals(0, campaigns.queueForToday(shop.now))
        // Paused, the next Monday queues nothing; resumed the same day, it queues.
        campaigns.setActive(id, false)
        shop.now = shop.at(2026, 12, 28, 11)
        assertEquals(0, campaigns.queueForToday(shop.now))
        campaigns.setActive(id, true)
        assertEquals(1, campaigns.queueForToday(shop.now))

        // recent holds all three pending messages, while countsToday counts only today's.
        assertEquals(3, campaigns.recent().count { it.status == "PENDING" })
        assertEquals(mapOf("PENDING" to 1L), campaigns.countsToday(shop.now))
        // Stopping the only customer drops the queued message, and a new campaign then finds no
        // one to queue for.
        assertTrue(campaigns.stop("09876543210", shop.now))
        assertNull(campaigns.next())
        assertEquals(0, campaigns.create("Again", Audience.ALL, null, shop.now))
        // A ten-digit number starting with 5 gives no phone.
        assertEquals(null, Campaigns.phoneOf("5876543210"))
        // A blank name renders as "there", and with no outlet profile saved here the outlet
        // renders as "us".
        assertEquals("Hello there from us", campaigns.render("Hello {name} from {outlet}", " "))
    }

    // ---- J24 outside sales import ----

    @Test
    fun `an outside sales sheet is summed against the menu and its sizes`() {
        val tikka = shop.item("Paneer Tikka", 25000)
        val pizza = shop.item("Chicken Pizza", 30000)
        repo.saveOptions(pizza, listOf(OptionInput("Regular", 30000), OptionInput("Large", 45000)), listOf(), "Owner")
        val (regular, large) = repo.options(pizza).variants.map { it.id }
        // A title row, then the header; rows cover a missing size, a size written into the name in
        // lower case, a quantity with a thousands separator, an unknown dish, bad quantities and a
        // grand total.
        val file = csv("sales.csv", "Sales 14-12-2026\nItem Name,Size,Qty Sold,Amount\n" +
            "Paneer Tikka,,3,750\nChicken Pizza,Large,2,900\nchicken pizza regular,,1,300\n" +
            "Paneer Tikka,,\"1,200\",500\nMystery Dish,,4,\nChicken Pizza,Large,x,\nChicken Pizza,Regular,2.5,\n" +
            "Veg Pizza 7\",,2,\nGrand Total,,1210,\n")
        // The lambda gives each item's size ids and names, so sizes can be matched.
        val p = SalesImport.preview(MenuImport.readTable(file), repo.menuItems()) { id ->
            repo.options(id).variants.map { it.id to it.name }
        }
        // The two Paneer Tikka rows merge into 3 + 1200 = 1203; "chicken pizza regular" matches
        // the Regular size whatever the case and keeps the sheet text as its label.
        assertEquals(listOf(
            SoldLine(tikka, null, 1203, "Paneer Tikka"),
            SoldLine(pizza, large, 2, "Chicken Pizza Large"),
            SoldLine(pizza, regular, 1, "chicken pizza regular"),
        ), p.lines)
        // 1203 + 2 + 1; unmatched dishes are not counted.
        assertEquals(1206L, p.totalQty)
        // Unknown dishes are listed with their quantities, while the Grand Total row appears
        // nowhere.
        assertEquals(listOf("Mystery Dish" to 4L, "Veg Pizza 7\"" to 2L), p.unmatched)
        // Sheet rows 8 and 9, counting the title and header rows.
        assertEquals(listOf(8 to "quantity \"x\" is not a number", 9 to "quantity 2.5 is not a whole number"),
            p.skipped)
        assertTrue(p.missingColumns.isEmpty())

        // A column headed just "Item" is not taken as the item name, and there is no quantity
        // column.
        val noQty = SalesImport.preview(listOf(listOf("Item", "Amount"), listOf("Paneer Tikka", "250")), repo.menuItems()) {
            emptyList()
        }
        assertEquals(listOf("item name", "quantity"), noQty.missingColumns)
    }
}
