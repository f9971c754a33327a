package com.pos.core.data

import app.cash.sqldelight.db.QueryResult
import com.pos.core.db.App_user
import com.pos.core.db.Category
import com.pos.core.db.Dining_table
import com.pos.core.db.Inventory_item
import com.pos.core.db.Menu_item
import com.pos.core.db.PosDatabase
import com.pos.core.db.PosQueries
import com.pos.core.db.RecipeLinesWithNames
import java.time.LocalDate

class PosRepository(
    private val db: PosDatabase,
    private val clock: () -> Long,
    private val q: PosQueries,
) {
    /** Set the per-item usage of an inventory item in one transaction. */
    fun setUsedIn(inventoryItemId: Long, perItem: Map<Long, Long>, actor: String) =
        db.transaction {
            setUsedInTx(inventoryItemId, perItem, actor)
        }

    /** The inventory item with the menu item's name and a 1000‰ recipe line for it, if any. */
    fun trackedStockFor(menuItemId: Long): Inventory_item? {
        // A missing menu item yields null before any inventory lookup.
        val name = q.menuItemById(menuItemId).executeAsOneOrNull()?.name ?: return null
        val line = q.recipeForMenuItem(menuItemId).executeAsList().associateBy { it.inventory_item_id }
        return allInventoryItems().firstOrNull {
            // Only the menu name is trimmed before the case-insensitive match. A recipe line of
            // exactly 1000‰ is required, and the first matching item wins when several share the
            // name.
            it.name.equals(name.trim(), true) && line[it.id]?.qty_milli == 1000L
        }
    }

    /** Turn a menu item's stock tracking on or off in one transaction. */
    fun setTrackStock(menuItemId: Long, on: Boolean, actor: String) = db.transaction {
        setTrackStockTx(menuItemId, on, actor)
    }

    // ---- Recipes & stock ----

    /** Map a menu item to an inventory item at qty_milli (1000‰ = one unit per sale). */
    fun setRecipe(menuItemId: Long, inventoryItemId: Long, qtyMilli: Long, actor: String = "system") {
        db.transaction {
            setRecipeTx(menuItemId, inventoryItemId, qtyMilli, actor)
        }
    }

    /** Record a stock movement of [type] for an inventory item at time [at]. */
    fun recordStock(
        inventoryItemId: Long, type: StockEntryType, qtyMilli: Long, note: String?,
        actor: String, at: Long = clock(),
    ) {
        db.transaction {
            recordStockTx(inventoryItemId, at, type, qtyMilli, note, actor)
        }
    }

    /**
     * Day-wise stock register:
     * opening = balance before the day; in = OPENING + PURCHASE; used = -(CONSUMPTION +
     * REVERSAL); wastage = -WASTAGE; adjust = ADJUSTMENT; closing = opening + in - used -
     * wastage + adjust. Every inventory item gets a row, movement or not.
     */
    fun stockForDay(date: LocalDate): List<StockDayRow> {
        // Movements are fetched up to range.last + 1, one past the range's last value, so
        // movements stamped at range.last fall within the day.
        val range = dayRange(date)
        val beforeQ = q.stockBefore(range.first).executeAsList()
        val beforeBy = beforeQ.associate { it.inventory_item_id to it.qty }
        val dayBy = q.movementsBetween(range.first, range.last + 1).executeAsList().groupBy { it.inventory_item_id }
        return inventoryItems().map { it ->
            val byType = dayBy[it.id].orEmpty().associate { r -> r.type to r.qty }
            // qty of [t] among the day's per-type totals; 0 when absent.
            fun of(t: StockEntryType): Long = byType[t.name] ?: 0L
            // Items with no movement before the day open at 0.
            val opening = beforeBy[it.id] ?: 0L
            val received = of(StockEntryType.OPENING) +
                of(StockEntryType.PURCHASE)
            // Used, wastage and received come out positive, so consumption and wastage entries are
            // read as negative quantities. With opening 5000, CONSUMPTION -3000 and REVERSAL
            // +1000, used is 2000; with PURCHASE 2000, WASTAGE -500 and no ADJUSTMENT, closing is
            // 5000 + 2000 - 2000 - 500 + 0 = 4500.
            val used = -(of(StockEntryType.CONSUMPTION) +
                of(StockEntryType.REVERSAL))
            val wastage = -of(StockEntryType.WASTAGE)
            val adjustment = of(StockEntryType.ADJUSTMENT)
            StockDayRow(
                it, opening, received, used, wastage, adjustment,
                opening + received - used - wastage + adjustment,
            )
        }
    }

    // ---- Outlet identity ----

    fun setting(key: String): String? = q.getSetting(key).executeAsOneOrNull()

    /**
     * This single write runs outside any transaction.
     */
    fun putSetting(key: String, value: String): QueryResult<Long> = q.putSetting(key, value)

    /**
     * Absent settings become empty strings, so a missing value and a saved blank look the same.
     */
    fun outletProfile(): OutletProfile = OutletProfile(
        name = setting("outlet.name") ?: "",
        address = setting("outlet.address") ?: "",
        phone = setting("outlet.phone") ?: "",
        gstin = setting("outlet.gstin") ?: "",
        fssai = setting("outlet.fssai") ?: "",
        footer = setting("bill.footer") ?: "",
    )

    fun saveOutletProfile(p: OutletProfile, actor: String) = db.transaction {
            saveOutletProfileTx(p, actor)
        }

    // ---- Catalog (menu) ----

    // The category holding the hidden menu item is left out of the list.
    fun allCategories(): List<Category> {
        // When no hidden menu item is set, or it no longer exists, every category is listed.
        // Otherwise its whole category is dropped, along with any other items in it.
        val hiddenCat = getHiddenMenuItem()
            ?.let { q.menuItemById(it).executeAsOneOrNull()?.category_id }
        return q.allCategories().executeAsList().filter { hiddenCat == null || it.id != hiddenCat }
    }

    /**
     * The hidden id is looked up again for each row the filter checks.
     */
    fun allMenuItems(): List<Menu_item> =
        q.allMenuItems().executeAsList()
            .filter { it.id != getHiddenMenuItem() }

    fun allTables(): List<Dining_table> = q.allTables().executeAsList()

    // ---- Catalog editing ----

    fun updateCategory(id: Long, name: String, sortOrder: Long, active: Boolean, actor: String) = db.transaction {
            // The Tx helper takes its arguments in a different order than this method. Keep the
            // positions in step when either signature changes.
            updateCategoryTx(name, sortOrder, id, actor, active)
        }

    fun updateMenuItem(item: Menu_item, actor: String) = db.transaction {
            updateMenuItemTx(item, actor)
        }

    fun updateTable(
        id: Long,
        name: String,
        active: Boolean,
        actor: String,
        area: String? = null,
    ) = db.transaction {
        // Here too the argument order differs from this method's parameters.
        updateTableTx(name, active, id, area, actor)
    }

    // ---- Inventory / recipes ----

    fun allInventoryItems(): List<Inventory_item> = q.allInventoryItems().executeAsList()

    fun updateInventoryItem(id: Long, name: String, unit: String, lowStockMilli: Long, active: Boolean, actor: String) =
        db.transaction {
            // Same here: the argument order differs from this method's parameters.
            updateInventoryItemTx(name, unit, lowStockMilli, active, id, actor)
        }

    fun recipe(menuItemId: Long): List<RecipeLinesWithNames> =
        q.recipeLinesWithNames(menuItemId).executeAsList()

    fun removeRecipeLine(menuItemId: Long, inventoryItemId: Long, actor: String = "system") = db.transaction {
            removeRecipeLineTx(menuItemId, inventoryItemId, actor)
        }

    // ---- Users & PIN auth ----

    fun hasUsers(): Boolean = q.userCount().executeAsOne() > 0

    fun hasBills(): Boolean = q.billCount().executeAsOne() > 0

    /**
     * A null count is treated as no outlet data.
     */
    fun hasOutletData(): Boolean = (q.outletDataCount().executeAsOneOrNull() ?: 0L) > 0

    fun hasPaidBills(): Boolean =
        q.paidBillCount().executeAsOne() > 0

    fun users(): List<App_user> = q.activeUsers().executeAsList()

    /** Every account, including deactivated ones. */
    fun allUsers(): List<App_user> = q.allUsers().executeAsList()

    /** Create a user; returns the new user id. */
    fun addUser(name: String, role: Role, pin: String, actor: String): Long =
        db.transactionWithResult {
            addUserTx(name, pin, role, actor)
        }

    fun updateUser(id: Long, name: String, role: Role, active: Boolean, actor: String) = db.transaction {
            updateUserTx(name, role, active, id, actor)
        }

    /** Change a user's PIN. */
    fun changePin(id: Long, newPin: String, actor: String) = db.transaction {
            changePinTx(newPin, id, actor)
        }

    /**
     * Returns the user on a successful PIN match, null if the user is missing/inactive or
     * the PIN is wrong. A failed PIN on an active account is audited (LOGIN_FAILED).
     */
    fun login(userId: Long, pin: String): App_user? {
        val user = q.userById(userId).executeAsOneOrNull() ?: return null
        // Only an active flag of exactly 1 allows login. Missing or inactive users are rejected
        // without an audit entry.
        if (user.active != 1L) return null
        val ok = verifyPin(pin, user.pin_hash)
        // The failure is recorded under the user's name before null is returned.
        if (!ok) audit(user.name, "LOGIN_FAILED", "app_user", user.id, null)
        return user.takeIf { ok }
    }
}
