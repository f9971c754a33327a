package com.pos.core.data

import com.pos.core.db.Bill
import com.pos.core.db.Bill_item
import com.pos.core.db.Category
import com.pos.core.db.Dining_table
import com.pos.core.db.Menu_addon
import com.pos.core.db.Menu_item
import com.pos.core.db.Menu_variant
import com.pos.core.db.Payment
import com.pos.core.db.PosDatabase
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.ranges.LongRange

/**
 * Reads and writes catalogue, bills and payments; the zone and dayStartHour decide which business
 * day a moment falls on, and the clock stamps new rows.
 */
class PosRepository(
    private val db: PosDatabase,
    /** Outlet time zone. */
    private val zone: ZoneId = ZoneId.of("Asia/Kolkata"),
    private val dayStartHour: Int = 4,
    private val clock: () -> Epoch = { System.currentTimeMillis() },
) {
    private val q = db.posQueries

    /** Business day a moment belongs to (moments before [dayStartHour] count as the previous
     *  day). */
    fun businessDayOf(epochMillis: Epoch): LocalDate =
        Instant.ofEpochMilli(epochMillis).atZone(zone).minusHours(dayStartHour.toLong()).toLocalDate()

    /** Half-open epoch range `[start, endExclusive)` covering one business day. */
    fun dayRange(date: LocalDate): LongRange {
        // With dayStartHour 4, the day runs from 04:00 local on date to 04:00 local on the next
        // date, 24 hours in this zone.
        val start = date.atStartOfDay(zone).plusHours(dayStartHour.toLong()).toInstant().toEpochMilli()
        val end = date.plusDays(1).atStartOfDay(zone).plusHours(dayStartHour.toLong())
            .toInstant().toEpochMilli()
        // The end is exclusive, so a bill stamped exactly at the next day's start belongs to the
        // next day, as in businessDayOf.
        return start until end
    }

    /** Business day of the current [clock] time. */
    fun today(): LocalDate = businessDayOf(clock())

    /** A view over the same data stamped with a different clock. */
    fun withClock(clock: () -> Epoch): PosRepository =
        PosRepository(db, zone, dayStartHour, clock)

    fun categories(): List<Category> = q.activeCategories().executeAsList()

    fun menuItems(): List<Menu_item> = q.activeMenuItems().executeAsList()

    fun tables(): List<Dining_table> = q.activeTables().executeAsList()

    fun addCategory(name: String, sortOrder: Long = 0L, actor: String = SYSTEM): Id =
        db.transactionWithResult { addCategoryTx(this@PosRepository, sortOrder, actor, name, this) }

    fun addMenuItem(
        categoryId: Id,
        name: String,
        pricePaise: Money,
        taxRateBp: Long = 500L,
        priceIncludesTax: Boolean = false,
        foodType: String = FoodType.VEG.name,
        shortCode: String? = null,
        actor: String = SYSTEM,
        numCode: String? = null,
        favorite: Boolean = false,
        onlinePricePaise: Money? = null,
    ): Id = db.transactionWithResult {
        addMenuItemTx(
            repository = this@PosRepository,
            shortCode = shortCode,
            numCode = numCode,
            onlinePricePaise = onlinePricePaise,
            categoryId = categoryId,
            name = name,
            pricePaise = pricePaise,
            taxRateBp = taxRateBp,
            priceIncludesTax = priceIncludesTax,
            foodType = foodType,
            favorite = favorite,
            actor = actor,
            tx = this,
        )
    }

    fun addTable(name: String, actor: String = SYSTEM, area: String = ""): Id =
        db.transactionWithResult { addTableTx(this@PosRepository, name, area, actor, this) }

    fun bill(billId: Id): Bill? = q.billById(billId).executeAsOneOrNull()

    fun billItem(billItemId: Id): Bill_item? = q.billItemById(billItemId).executeAsOneOrNull()

    fun payments(billId: Id): List<Payment> = q.paymentsForBill(billId).executeAsList()

    fun openBills(): List<Bill> = q.openBills().executeAsList()

    /** KOT numbers already issued for a bill. */
    fun kotNumbers(billId: Id): List<Long> =
        q.kotsForBill(billId).executeAsList().map { it.kot_no }

    /** Lines that have been sent on a KOT. */
    fun sentItems(billId: Id): List<Bill_item> =
        billItems(billId).filter { it.kot_id != null }

    /** Number of queued ops not yet pushed. */
    fun unsyncedCount(): Long = q.outboxCount().executeAsOne()

    fun openBillForTable(tableId: Id): Bill? = q.openBillForTable(tableId).executeAsOneOrNull()

    fun billItems(billId: Id): List<Bill_item> = q.activeItemsForBill(billId).executeAsList()

    /** Bills whose business day is [date]. */
    fun billsForDay(date: LocalDate): List<Bill> {
        val r = dayRange(date)
        // The range from dayRange is closed, so last + 1 restores the exclusive end the query
        // expects.
        return q.billsBetween(r.first, r.last + 1).executeAsList()
    }

    fun createBill(orderType: OrderType, tableId: Id?, actor: String): Id =
        db.transactionWithResult { createBillTx(this@PosRepository, orderType, tableId, actor, this) }

    /** Appends a menu item line, with optional variant, add-ons and price override. */
    fun addItem(billId: Id, menuItemId: Id, qty: Long = 1, variantId: Id? = null, addonIds: List<Id> = emptyList(), pricePaise: Money? = null) {
        db.transaction {
            addItemTx(this@PosRepository, billId, menuItemId, pricePaise, variantId, addonIds, qty, this@transaction)
        }
    }

    /** Adds an ad-hoc line that is not part of the catalogue (the till's "open item"). */
    fun addOpenItem(
        billId: Id,
        name: String,
        pricePaise: Money,
        actor: String,
        taxRateBp: Long = 500L,
    ): Unit = db.transaction {
            addOpenItemTx(this@PosRepository, billId, name, pricePaise, taxRateBp, actor, this@transaction)
        }

    /** Id of the hidden menu item backing open-item lines, creating it on first use. */
    private fun openItemMenuId(): Id {
        // A stored id is reused so the hidden category and item are created only once.
        val stored = setting(KEY_OPEN_ITEM)?.toLongOrNull()
        if (stored != null) return stored
        // Sort order Long.MAX_VALUE places this category after every other one.
        q.insertCategory(OPEN_ITEM_NAME, Long.MAX_VALUE)
        val category = q.lastInsertRowId().executeAsOne()
        q.updateCategory(OPEN_ITEM_NAME, Long.MAX_VALUE, 0L, category)
        // Price 0 with tax 500 basis points, which is 5%, the same as the default open-item rate.
        q.insertMenuItem(
            category,
            OPEN_ITEM_NAME,
            null,
            0L,
            500L,
            0L,
            FoodType.VEG.name,
            clock(),
        )
        // Must be read straight after the insert, before any other insert changes the last row id.
        val id = q.lastInsertRowId().executeAsOne()
        // Kept inactive so it stays out of the menu item list.
        q.setMenuItemActive(0L, clock(), id)
        // Saved last, after the item is set inactive, so a stored id always points at the hidden
        // item.
        putSetting(KEY_OPEN_ITEM, id.toString())
        return id
    }

    /** Id of the hidden [KEY_OPEN_ITEM] entry, or `null` before it has been created. */
    private val hiddenMenuItem: Id?
        get() = setting(KEY_OPEN_ITEM)?.toLongOrNull()

    /** Add-ons and variants of a menu item, grouped. */
    fun options(menuItemId: Id): MenuOptions {
        // Add-ons whose group is not among the active groups are dropped, and groups with no
        // active add-ons get an empty list.
        val addons = q.activeAddons(menuItemId).executeAsList().groupBy { it.group_id }
        val variants = q.activeVariants(menuItemId).executeAsList()
        val groups = q.activeAddonGroups(menuItemId).executeAsList().map { g ->
            AddonGroup(g, addons[g.id] ?: emptyList())
        }
        return MenuOptions(variants, groups)
    }

    /** Unit price of a line: online price for online orders, else the variant price, else a
     *  customer-specific price if one exists, else the item price; plus add-on prices. */
    private fun linePrice(bill: Bill, item: Menu_item, variant: Menu_variant?, addons: List<Menu_addon>): Money {
        // An unrecognised order type is priced as not online.
        val online = OrderType.of(bill.order_type)?.isOnline ?: false
        val base = if (online) {
            if (variant != null) variant.online_price_paise ?: variant.price_paise
            else item.online_price_paise ?: item.price_paise
        } else if (variant != null) {
            // A variant price takes precedence over any customer-specific price.
            variant.price_paise
        } else {
            // A customer price applies only to offline lines without a variant.
            bill.customer_id?.let { q.customerPriceFor(it, item.id).executeAsOneOrNull() } ?: item.price_paise
        }
        // Add-ons are added per unit, e.g. 12000 + 2000 + 1500 = 15500 paise.
        return base + addons.sumOf { it.price_paise }
    }
}
