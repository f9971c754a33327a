/*
 * Checks, in a fresh shop for each test, the repository's staff, settings and menu calls. These
 * cover PIN sign-in and approvals, the outlet profile and settings, category order and item codes,
 * sizes and add-on groups, and tables and waiters. Each test writes through repo and reads the
 * result back through its list and lookup calls, checking the trimming, case folding and
 * renumbering that the writes apply. Refused input throws IllegalArgumentException, and moving a
 * bill to an occupied table throws IllegalStateException; the tests also confirm that a refused
 * call leaves the stored data unchanged.
 */
package com.pos.core

import com.pos.core.data.AddonGroupInput
import com.pos.core.data.GstMode
import com.pos.core.data.OptionInput
import com.pos.core.data.OrderType
import com.pos.core.data.OutletProfile
import com.pos.core.data.Role
import com.pos.core.data.SelectionProblem
import com.pos.core.data.StockUse
import com.pos.core.data.isoFor
import com.pos.core.data.suggestedGstBp
import com.pos.core.printing.BillTicket
import com.pos.core.printing.PaperWidth
import com.pos.core.printing.Receipts
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Staff and PINs, shop settings, the menu with its sizes and add-ons, tables and waiters. */
class StaffMenuTest {
    /**
     * JUnit injects a new directory before each test method, so each test has its own shop file.
     */
    @TempDir
    lateinit var dir: File

    /**
     * lazy waits to build TestShop until first use, which comes after dir is injected; reading the
     * lateinit dir any earlier would throw.
     */
    private val shop by lazy { TestShop(dir) }
    /**
     * A getter, so each use goes through shop and builds it on first access.
     */
    private val repo get() = shop.repo

    @Test
    fun `staff sign in with their PIN, approvals need a senior PIN and a cashier has a discount ceiling`() {
        // TestShop starts with an owner whose PIN is 1234, so users already exist.
        assertTrue(repo.hasUsers())
        // The name is trimmed before it is saved, as users() returns it without the spaces.
        val ravi = repo.addUser(" Ravi ", "5678", Role.CASHIER, "Owner")
        assertEquals(listOf("Owner", "Ravi"), repo.users().map { it.name })

        assertEquals(ravi, repo.login(ravi, "5678")?.id)
        // approve finds the user by PIN alone and needs at least the role asked for: the cashier's
        // PIN fails for MANAGER, and the owner's PIN passes.
        assertNull(repo.approve("5678", Role.MANAGER))
        assertEquals(shop.ownerId, repo.approve("1234", Role.MANAGER)?.id)

        // 1500 basis points caps the cashier at 15%, while the owner's limit is 10_000, which is
        // 100%.
        repo.setUserMaxDiscount(ravi, 1500, "Owner")
        assertEquals(1500, repo.maxDiscountBp(repo.users().single { it.id == ravi }))
        assertEquals(10_000, repo.maxDiscountBp(repo.users().single { it.id == shop.ownerId }))
    }

    @Test
    fun `the last active owner stays, a wrong or replaced PIN is refused`() {
        // Demoting or deactivating the only active owner is refused either way, and the role stays
        // OWNER.
        assertFailsWith<IllegalArgumentException> { repo.updateUser(shop.ownerId, "Owner", Role.MANAGER, true, "Owner") }
        assertFailsWith<IllegalArgumentException> { repo.updateUser(shop.ownerId, "Owner", Role.OWNER, false, "Owner") }
        assertEquals(Role.OWNER.name, repo.allUsers().single().role)

        val asha = repo.addUser("Asha", "4321", Role.OWNER, "Owner")
        // Once a second active owner exists, the first can be deactivated: users() lists only
        // active users, and allUsers lists everyone by name.
        repo.updateUser(shop.ownerId, "Owner", Role.OWNER, false, "Asha")
        assertEquals(listOf("Asha"), repo.users().map { it.name })
        assertEquals(listOf("Asha", "Owner"), repo.allUsers().map { it.name })
        // A deactivated user can neither sign in nor approve, not even for CASHIER.
        assertNull(repo.login(shop.ownerId, "1234"))
        assertNull(repo.approve("1234", Role.CASHIER))

        assertNull(repo.login(asha, "9999"))
        // A wrong PIN writes a LOGIN_FAILED audit row against that user.
        assertEquals("LOGIN_FAILED", repo.auditTrail("app_user", asha).last().action)
        // A six-digit PIN is accepted, and the old PIN stops working.
        repo.changePin(asha, "246810", "Asha")
        assertNull(repo.login(asha, "4321"))
        assertEquals(asha, repo.login(asha, "246810")?.id)
        // A PIN with a letter, a three-digit PIN and a discount cap above 10_000 are all refused.
        assertFailsWith<IllegalArgumentException> { repo.changePin(asha, "12a4", "Asha") }
        assertFailsWith<IllegalArgumentException> { repo.addUser("Short", "123", Role.CASHIER, "Asha") }
        assertFailsWith<IllegalArgumentException> { repo.setUserMaxDiscount(asha, 10_001, "Asha") }
    }

    @Test
    fun `outlet profile, settings and GST mode are saved and read back`() {
        val billId = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        // The bill is rendered again on each call, so the text reflects whatever profile was saved
        // most recently.
        fun billText() = Receipts.bill(
            BillTicket(repo.outletProfile(), repo.bill(billId)!!, repo.billItems(billId), emptyList(), null),
            PaperWidth.MM58, shop.zone,
        ).toText()
        // The brand line is printed by default.
        assertTrue(Receipts.POWERED_BY in billText())

        // Fields are trimmed, the GSTIN is uppercased, and the last argument turns the brand line
        // off.
        repo.saveOutletProfile(
            OutletProfile(" Spice Hut ", "MG Road", "98450 12345", " 29abcde1234f1z5 ", "123", " Visit again ", false),
            "Owner",
        )
        val p = repo.outletProfile()
        assertEquals("Spice Hut", p.name)
        assertEquals("29ABCDE1234F1Z5", p.gstin)
        assertEquals("Visit again", p.billFooter)
        assertFalse(p.showBrand)
        assertFalse(Receipts.POWERED_BY in billText())
        // The profile is stored as settings, with the phone under outlet.phone.
        assertEquals("98450 12345", repo.getSetting("outlet.phone"))

        repo.putSetting("printer.width", "58")
        // The second put replaces the first value for the key.
        repo.putSetting("printer.width", "80")
        assertEquals("80", repo.setting("printer.width"))
        assertNull(repo.getSetting("no.such.key"))

        assertEquals(GstMode.PER_ITEM, repo.gstMode())
        repo.setGstMode(GstMode.NONE, "Owner")
        assertEquals(GstMode.NONE, repo.gstMode())
        // A stored value it does not recognise reads back as PER_ITEM.
        repo.putSetting("outlet.gst_mode", "HALF")
        assertEquals(GstMode.PER_ITEM, repo.gstMode())
    }

    @Test
    fun `menu data version grows with menu changes only, and currency symbols map to ISO codes`() {
        val v0 = repo.menuDataVersion()
        val tea = shop.item("Tea", 2000)
        val v1 = repo.menuDataVersion()
        // Adding an item raises the version, adding a table leaves it unchanged, and saving
        // options raises it again.
        assertTrue(v1 > v0)
        repo.addTable("T1", "Owner")
        assertEquals(v1, repo.menuDataVersion())
        repo.saveOptions(tea, listOf(OptionInput("Large", 3000)), emptyList(), "Owner")
        assertTrue(repo.menuDataVersion() > v1)

        // Symbols are trimmed first. " Rs. " maps to INR, the S$ and A$ prefixes pick their own
        // codes, a bare $ is USD, and XYZ falls back to INR.
        assertEquals(
            listOf("INR", "INR", "SGD", "USD", "EUR", "AUD", "INR"),
            listOf("₹", " Rs. ", "S$", "$", "€", "A$", "XYZ").map(::isoFor),
        )
    }

    @Test
    fun `categories take sort slots and items are found by their codes`() {
        val mains = repo.addCategory("Mains", 1, "Owner")
        val drinks = repo.addCategory("Drinks", 2, "Owner")
        val starters = repo.addCategory("Starters", 1, "Owner")
        // Adding at a slot already in use pushes the holder and everything after it down one:
        // Starters at 1 makes Mains 2 and Drinks 3.
        assertEquals(listOf("Starters" to 1L, "Mains" to 2L, "Drinks" to 3L), repo.categories().map { it.name to it.sort_order })

        // Moving Drinks to slot 1 shifts the other categories down one.
        repo.updateCategory(drinks, "Drinks", 1, true, "Owner")
        assertEquals(listOf("Drinks", "Starters", "Mains"), repo.categories().map { it.name })
        // An inactive category drops out of categories() but stays in allCategories.
        repo.updateCategory(starters, "Starters", 2, false, "Owner")
        assertEquals(listOf("Drinks", "Mains"), repo.categories().map { it.name })
        assertEquals(3, repo.allCategories().size)

        val paneer = repo.addMenuItem(mains, "Paneer Tikka", 24000, shortCode = "PT", numCode = "1", actor = "Owner")
        val lassi = repo.addMenuItem(drinks, "Lassi", 6000, 500, shortCode = "LS", numCode = "2", actor = "Owner")
        // Lookup trims the code and ignores case; an unused code gives null.
        assertEquals(paneer, repo.findByCode(" pt ")?.id)
        assertEquals(lassi, repo.findByCode("2")?.id)
        assertNull(repo.findByCode("3"))
        // menuItems is sorted by name.
        assertEquals(listOf("Lassi", "Paneer Tikka"), repo.menuItems().map { it.name })
        assertEquals(24000, repo.findByCode("PT")?.price_paise)
    }

    @Test
    fun `a used letter code is refused and a used number code shifts the later ones`() {
        val cat = repo.addCategory("Mains", 1, "Owner")
        val a = repo.addMenuItem(cat, "Aloo Paratha", 8000, shortCode = "AP", numCode = "1", actor = "Owner")
        val b = repo.addMenuItem(cat, "Butter Naan", 5000, shortCode = "BN", numCode = "2", actor = "Owner")
        val d = repo.addMenuItem(cat, "Dal", 9000, numCode = "5", actor = "Owner")

        // Letter codes must be unique ignoring case, so "ap" clashes with AP. "1C" is refused as a
        // letter code, and a number code containing a letter is refused.
        assertFailsWith<IllegalArgumentException> { repo.addMenuItem(cat, "Apple Pie", 9000, shortCode = "ap", actor = "Owner") }
        assertFailsWith<IllegalArgumentException> { repo.addMenuItem(cat, "Chai", 2000, shortCode = "1C", actor = "Owner") }
        assertFailsWith<IllegalArgumentException> { repo.addMenuItem(cat, "Chai", 2000, numCode = "1a", actor = "Owner") }
        val bItem = repo.allMenuItems().single { it.id == b }
        // An edit onto a letter code already in use is refused too.
        assertFailsWith<IllegalArgumentException> { repo.updateMenuItem(bItem.copy(short_code = "Ap"), "Owner") }
        // None of the refused calls added an item.
        assertEquals(3, repo.allMenuItems().size)

        // Number 2 is taken, so every code from 2 upward moves up one: b goes to 3 and d goes from
        // 5 to 6, even though the gap could have absorbed the shift.
        val c = repo.addMenuItem(cat, "Chole", 11000, shortCode = "CB", numCode = "2", actor = "Owner")
        val codes = repo.allMenuItems().associate { it.id to it.num_code }
        assertEquals(mapOf(a to "1", b to "3", c to "2", d to "6"), codes)

        // Editing an item onto a taken number moves the holder, not the item itself.
        repo.updateMenuItem(repo.allMenuItems().single { it.id == d }.copy(num_code = " 1 ", short_code = " "), "Owner")
        // d's " 1 " is trimmed to 1, and the codes from 1 upward move up one: a to 2, c to 3, b to
        // 4. d gives up 6, and its blank letter code is stored as null.
        val after = repo.allMenuItems().associate { it.id to it.num_code }
        assertEquals(mapOf(a to "2", b to "4", c to "3", d to "1"), after)
        assertNull(repo.allMenuItems().single { it.id == d }.short_code)

        // An inactive item's letter code is free again.
        repo.updateMenuItem(repo.allMenuItems().single { it.id == a }.copy(active = 0), "Owner")
        // a is inactive, so its AP can be used again.
        repo.addMenuItem(cat, "Appam", 7000, shortCode = "AP", actor = "Owner")
        assertEquals("Appam", repo.findByCode("ap")?.name)
    }

    @Test
    fun `favorites, open price and one GST rate for every item`() {
        val tea = shop.item("Tea", 2000)
        val water = shop.item("Water", 2000, "Drinks")
        repo.setFavorite(tea, true, "Owner")
        repo.setOpenPrice(water, true, "Owner")
        val bill = repo.createBill(OrderType.TAKEAWAY, null, "Owner")
        // An open item on a bill does not create a menu item, so there are still only two.
        repo.addOpenItem(bill, "Loose item", 1000, "Owner")

        repo.setAllItemsGst(1800, "Owner")
        val items = repo.allMenuItems().associateBy { it.id }
        assertEquals(2, items.size)
        assertEquals(listOf("Drinks", "Mains"), repo.allCategories().map { it.name })
        // Favorite and open price are stored as 0 or 1 Longs.
        assertEquals(1L to 0L, items.getValue(tea).is_favorite to items.getValue(tea).open_price)
        assertEquals(0L to 1L, items.getValue(water).is_favorite to items.getValue(water).open_price)
        assertEquals(listOf(1800L, 1800L), items.values.map { it.tax_rate_bp })
        // setAllItemsGst writes the same rate to every item, and a rate above 10_000 is refused.
        assertFailsWith<IllegalArgumentException> { repo.setAllItemsGst(10_001, "Owner") }
        repo.setFavorite(tea, false, "Owner")
        assertEquals(0L, repo.allMenuItems().single { it.id == tea }.is_favorite)

        // The category name is matched ignoring case and outer spaces. For Mains, a price of
        // 100_000 paise gives 500 and one paisa more gives 1800.
        assertEquals(
            listOf(4000L, 1800L, 1800L, 500L, 500L),
            listOf(
                suggestedGstBp("Combo Drinks", 5000), suggestedGstBp(" COMBO Meals ", 5000),
                suggestedGstBp("Mains", 100001), suggestedGstBp("Mains", 100000), suggestedGstBp("Mains", 5000),
            ),
        )
    }

    @Test
    fun `sizes and add-on groups are saved with their stock and picks are checked against min and max`() {
        val pizza = shop.item("Pizza", 20000)
        val plain = shop.item("Bread", 3000)
        val cheese = repo.addInventoryItem("Cheese", "kg", 0, "Owner")
        // The size name is trimmed, Large's third argument is its online price, and Toppings needs
        // between 1 and 2 picks.
        repo.saveOptions(
            pizza,
            listOf(OptionInput(" Regular ", 20000), OptionInput("Large", 32000, 35000, listOf(StockUse(cheese, 150)))),
            listOf(
                AddonGroupInput("Toppings", 1, 2, listOf(
                    OptionInput("Olives", 3000), OptionInput("Extra cheese", 4000, stock = listOf(StockUse(cheese, 50))),
                    OptionInput("Corn", 2500),
                )),
            ),
            "Owner",
        )
        val opts = repo.options(pizza)
        assertEquals(listOf("Regular" to 20000L, "Large" to 32000L), opts.variants.map { it.name to it.price_paise })
        assertEquals(35000L, opts.variants[1].online_price_paise)
        val group = opts.groups.single()
        assertEquals(Triple("Toppings", 1L, 2L), Triple(group.group.name, group.group.min_select, group.group.max_select))
        assertEquals(listOf("Olives", "Extra cheese", "Corn"), group.addons.map { it.name })
        // Only items that have saved options are listed.
        assertEquals(setOf(pizza), repo.itemsWithOptions())
        assertTrue(repo.options(plain).isEmpty)
        // Each stock use comes with its option kind and name, add-ons before sizes, in thousandths
        // of the cheese unit.
        assertEquals(
            listOf(Triple("ADDON", "Extra cheese", 50L), Triple("SIZE", "Large", 150L)),
            repo.optionRecipes(pizza).map { Triple(it.option_kind, it.option_name, it.qty_milli) },
        )

        // Destructuring takes the first three add-on ids in the order they were saved.
        val (olives, extra, corn) = group.addons.map { it.id }
        // With min 1 and max 2, an empty pick is TOO_FEW and three picks are TOO_MANY.
        assertEquals(SelectionProblem.TOO_FEW, group.problem(emptyList()))
        assertNull(group.problem(listOf(olives, extra)))
        assertEquals(SelectionProblem.TOO_MANY, group.problem(listOf(olives, extra, corn)))
    }

    @Test
    fun `saving options again replaces the old ones, and a group that cannot be filled is refused`() {
        val pizza = shop.item("Pizza", 20000)
        val cheese = repo.addInventoryItem("Cheese", "kg", 0, "Owner")
        repo.saveOptions(
            pizza, listOf(OptionInput("Large", 32000, stock = listOf(StockUse(cheese, 150)))),
            listOf(AddonGroupInput("Dips", 0, 0, listOf(OptionInput("Mayo", 1000)))), "Owner",
        )
        // A minimum of 2 with only one add-on to choose from cannot be met.
        val bad = AddonGroupInput("Sauces", 2, 0, listOf(OptionInput("Chilli", 500)))
        assertFailsWith<IllegalArgumentException> { repo.saveOptions(pizza, emptyList(), listOf(bad), "Owner") }
        assertFailsWith<IllegalArgumentException> {
            // A negative online price is refused.
            repo.saveOptions(pizza, listOf(OptionInput("Small", 15000, -1)), emptyList(), "Owner")
        }
        // Both refused saves leave the earlier options in place.
        assertEquals(listOf("Large"), repo.options(pizza).variants.map { it.name })
        assertEquals(listOf("Mayo"), repo.options(pizza).addons.map { it.name })

        val dips = repo.options(pizza).groups.single()
        // Dips has min 0 and max 0, and neither an empty pick nor a two-id pick, one of them
        // unknown, is flagged.
        assertNull(dips.problem(emptyList()))
        assertNull(dips.problem(listOf(dips.addons.single().id, 999L)))

        // Saving replaces everything: the old size, the group and their stock uses all go.
        repo.saveOptions(pizza, listOf(OptionInput("Medium", 25000)), emptyList(), "Owner")
        assertEquals(listOf("Medium"), repo.options(pizza).variants.map { it.name })
        assertTrue(repo.options(pizza).groups.isEmpty())
        assertTrue(repo.optionRecipes(pizza).isEmpty())
        // Saving empty lists removes the item from itemsWithOptions.
        repo.saveOptions(pizza, emptyList(), emptyList(), "Owner")
        assertTrue(repo.itemsWithOptions().isEmpty())
    }

    @Test
    fun `tables keep their areas, an order moves only to a free table, waiters come and go`() {
        // The area is trimmed, and a table added without one gets "".
        val t1 = repo.addTable("T1", "Owner", " Terrace ")
        val t2 = repo.addTable("T2", "Owner")
        val t3 = repo.addTable("T3", "Owner", "Hall")
        assertEquals(listOf("Terrace", "", "Hall"), repo.tables().map { it.area })
        // The name is trimmed and the area is set.
        repo.updateTable(t2, " Window 2 ", true, "Owner", "Hall")
        // A null area keeps "Hall", and the inactive T3 drops out of tables().
        repo.updateTable(t3, "T3", false, "Owner", null)
        assertEquals(listOf("T1", "Window 2"), repo.tables().map { it.name })
        assertEquals(listOf("Terrace", "Hall", "Hall"), repo.allTables().map { it.area })

        val b1 = repo.createBill(OrderType.DINE_IN, t1, "Owner")
        val b2 = repo.createBill(OrderType.DINE_IN, t2, "Owner")
        // The target table has an open bill, so the move throws and the bill keeps its table.
        assertFailsWith<IllegalStateException> { repo.moveTable(b1, t2, "Owner") }
        assertEquals(t1, repo.bill(b1)?.table_id)
        // T3 is inactive but has no open bill, so the move goes through.
        repo.moveTable(b1, t3, "Owner")
        assertEquals(b1, repo.openBillForTable(t3)?.id)
        assertNull(repo.openBillForTable(t1))
        assertEquals(b2, repo.openBillForTable(t2)?.id)

        // The phone keeps only its digits, and the name is trimmed.
        val raju = repo.addWaiter(" Raju ", "+91 98450-12345", "Owner", "evening")
        val mohan = repo.addWaiter("Mohan", "", "Owner")
        // Waiters are sorted by name.
        assertEquals(listOf("Mohan" to "", "Raju" to "919845012345"), repo.waiters().map { it.name to it.phone })
        // After this update the waiter is inactive and left out of waiters(), and the note is
        // empty.
        repo.updateWaiter(raju, "Raju", "98450 12345", false, "Owner")
        assertEquals(listOf(mohan), repo.waiters().map { it.id })
        val r = repo.allWaiters().single { it.id == raju }
        assertEquals(Triple("9845012345", 0L, ""), Triple(r.phone, r.active, r.note))
        // A blank name is refused and no waiter is saved.
        assertFailsWith<IllegalArgumentException> { repo.addWaiter(" ", "", "Owner") }
        assertFalse(repo.allWaiters().any { it.name.isBlank() })
    }
}
