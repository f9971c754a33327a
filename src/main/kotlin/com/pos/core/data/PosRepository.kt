package com.pos.core.data

import app.cash.sqldelight.TransactionWithReturn
import app.cash.sqldelight.TransactionWithoutReturn
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.pos.core.db.App_user
import com.pos.core.db.Audit_log
import com.pos.core.db.Bill
import com.pos.core.db.Bill_discount
import com.pos.core.db.Bill_item
import com.pos.core.db.Cash_entry
import com.pos.core.db.Category
import com.pos.core.db.Customer
import com.pos.core.db.CustomerPrices
import com.pos.core.db.CustomerSummaries
import com.pos.core.db.CustomersWithDue
import com.pos.core.db.Day_end
import com.pos.core.db.Dining_table
import com.pos.core.db.Inventory_item
import com.pos.core.db.Kot
import com.pos.core.db.Menu_addon
import com.pos.core.db.Menu_item
import com.pos.core.db.Menu_variant
import com.pos.core.db.Option_recipe_line
import com.pos.core.db.Payment
import com.pos.core.db.PaymentTotalsBetween
import com.pos.core.db.PosDatabase
import com.pos.core.db.QrCustomers
import com.pos.core.db.RecipeLinesWithNames
import com.pos.core.db.Self_order
import com.pos.core.db.Self_order_line
import com.pos.core.domain.BillCalculator
import com.pos.core.domain.BillLine
import com.pos.core.domain.BillTotals
import com.pos.core.domain.LineTax
import com.pos.core.printing.PrinterConfig
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.Properties
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Payment modes that can be used for a receipt. */
val RECEIPT_MODES = listOf(PaymentMode.CASH, PaymentMode.UPI, PaymentMode.CARD, PaymentMode.OTHER)
/**
 * Maps true to 1 and false to 0, so flags can be summed as counts.
 */
private fun Boolean.toLong() = if (this) 1L else 0L

interface OutletSettings {
    fun menuDataVersion(): Long
    fun getSetting(key: String): String?
    fun putSetting(key: String, value: String)
}

interface RestaurantBackend : SyncBackend {
    suspend fun closeDay(styledText: String, textLog: String)
    suspend fun sendBill(toMobile: String, message: String)
    suspend fun printerDiscover(): List<PrinterConfig>
    suspend fun printLabel(text: String)
    suspend fun printReceipt(text: String)
    suspend fun setDisplay(lines: List<String>)
}

interface PaymentGateway {
    suspend fun collect(amountPaise: Long): Boolean
}

// Best-effort mapping from a currency symbol to its ISO code; an unknown symbol falls back to INR.
fun isoFor(currencySymbol: String): String = when (currencySymbol.trim()) {
    "\u20B9", "Rs.", "Rs" -> "INR"
    "SGD", "S$" -> "SGD"
    "\$", "USD" -> "USD"
    "\u20AC" -> "EUR"
    "\u00A3" -> "GBP"
    "\u00A5" -> "JPY"
    "CNY", "RMB" -> "CNY"
    "AED" -> "AED"
    "AUD", "A$" -> "AUD"
    "CAD", "C$" -> "CAD"
    else -> "INR"
}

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
) : OutletSettings {
    private val q = db.posQueries

    companion object {
        /**
         * Keeps only the digits, then drops a leading "91" from a 12-digit number or a leading "0"
         * from an 11-digit number. Other numbers longer than 10 digits keep their last 10; shorter
         * ones are returned as they are.
         */
        fun normalizePhone(raw: String): String {
            val d = raw.filter(Char::isDigit)
            val local = when {
                // "+91 98765 43210" becomes "919876543210", then "9876543210".
                d.length == 12 && d.startsWith("91") -> d.drop(2)
                // "09876543210" becomes "9876543210".
                d.length == 11 && d.startsWith("0") -> d.drop(1)
                else -> d
            }
            return if (local.length > 10) local.takeLast(10) else local
        }

        private fun requireValidPin(pin: String) {
            // Char::isDigit also accepts non-ASCII Unicode digits.
            require(pin.length in 4..6 && pin.all(Char::isDigit)) { "PIN must be 4 to 6 digits" }
        }

        internal fun hashPin(pin: String): String {
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            // Stored as "salt:hash" in Base64. A 16-byte salt gives 24 characters and the 32-byte
            // key gives 44, 69 characters in all.
            return encode(salt) + ":" + encode(pbkdf2(pin, salt))
        }

        internal fun verifyPin(pin: String, stored: String): Boolean {
            val parts = stored.split(":")
            // A stored value without exactly one colon fails verification instead of throwing.
            if (parts.size != 2) return false
            val salt = Base64.getDecoder().decode(parts[0])
            val expected = Base64.getDecoder().decode(parts[1])
            // MessageDigest.isEqual compares every byte instead of stopping at the first
            // difference, so timing does not show how much of the hash matched.
            return MessageDigest.isEqual(expected, pbkdf2(pin, salt))
        }

        private fun pbkdf2(pin: String, salt: ByteArray): ByteArray {
            // The iteration count and key length are not stored with the hash, so changing either
            // makes every existing PIN fail verification.
            val spec = PBEKeySpec(pin.toCharArray(), salt, 60_000, 256)
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        }

        private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        /** Default backup retention; 'keep' newest snapshots. */
        const val BACKUP_KEEP = 14

        /**
         * Writes a snapshot of the live database to dir/pos-<date>.db via SQLite VACUUM INTO,
         * then prunes all but the newest 'keep' backups.
         */
        fun backup(driver: SqlDriver, dir: File, date: LocalDate, keep: Int = BACKUP_KEEP): File {
            dir.mkdirs()
            val target = File(dir, "pos-$date.db")
            // VACUUM INTO fails if the target file already exists, so a second backup on the same
            // date replaces the first.
            if (target.exists()) target.delete()
            // Single quotes in the path are doubled to keep the SQL string literal intact.
            driver.execute(null, "VACUUM INTO '${target.absolutePath.replace("'", "''")}'", 0, null)
            dir.listFiles { f -> f.name.startsWith("pos-") && f.name.endsWith(".db") }
                .orEmpty()
                .sortedByDescending { it.name }
                .drop(keep)
                .forEach { it.delete() }
            return target
        }

        /**
         * Opens a JDBC SQLite driver with foreign keys on, WAL journaling and a 5 second busy timeout.
         */
        fun openDriver(path: String): SqlDriver {
            val props = Properties().apply {
                put("foreign_keys", "true")
                put("journal_mode", "WAL")
                put("busy_timeout", "5000")
            }
            // Passing the schema lets the driver create the tables when the file is new.
            return JdbcSqliteDriver("jdbc:sqlite:$path", props, PosDatabase.Schema)
        }

        fun hallLabel(spot: String): String = when (spot) {
            "AC" -> "AC Hall"
            "DINING" -> "Dining"
            "OUTSIDE" -> "Open Area"
            else -> "-"
        }

        /**
         * The pattern allows 15 characters: 2 digits, 5 letters, 4 digits, a letter, 1-9 or a
         * letter, a literal Z, and a digit or letter.
         */
        private val GSTIN = Regex("^[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]$")

        /** Pre-tax total of the lines a discount applies to. */
        private fun previewDiscountBase(
            lines: List<Bill_item>,
            categoryOf: Map<Long, Long>,
            taxes: List<LineTax>,
            input: DiscountInput,
        ): Long =
            lines.indices.filter { i ->
                when (input.scope) {
                    DiscountScope.ALL -> true
                    // categoryOf is keyed by the bill line id, not the menu item id.
                    DiscountScope.CATEGORY -> categoryOf[lines[i].id] == input.targetId
                    DiscountScope.ITEM -> lines[i].menu_item_id == input.targetId
                }
            }.sumOf { taxes[it].preTaxPaise }

        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

        /** Setting that holds the id of the hidden menu item behind open-item lines. */
        private const val KEY_OPEN_ITEM = "menu.open_item_id"
        private const val OPEN_ITEM_NAME = "Open item"

    }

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
        db.transactionWithResult { addCategoryTx(sortOrder, actor, name, this) }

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
            transaction = this,
        )
    }

    fun addTable(name: String, actor: String = SYSTEM, area: String = ""): Id =
        db.transactionWithResult { addTableTx(name, area, actor, this) }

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
        db.transactionWithResult { createBillTx(orderType, tableId, actor, this) }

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
    private fun hiddenMenuItemId(): Id? =
        setting(KEY_OPEN_ITEM)?.toLongOrNull()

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

    /**
     * Re-applies the current price + modifiers to every line of a still-OPEN bill, in place.
     * Manual price lines (options_key containing ";p") and the hidden menu item are left untouched.
     * Returns whether any line was repriced.
     */
    private fun repriceOpenBill(billId: Long): Boolean {
        // Throws if the bill id does not exist; any status other than OPEN leaves every line as it
        // is.
        val bill = q.billById(billId).executeAsOne()
        if (bill.status != "OPEN") return false
        var changed = false
        // Manual-price lines are told apart only by ";p" in options_key, so a key that gains that
        // marker is frozen at its stored price.
        for (line in billItems(billId).filter { it.menu_item_id != hiddenMenuItemId() && !it.options_key.contains(";p") }) {
            val item = q.menuItemById(line.menu_item_id).executeAsOne()
            val (vid, aids) = parseOptionsKey(line.options_key)
            val variant = vid?.let { q.variantById(it).executeAsOneOrNull() }
            val addons = aids.mapNotNull { q.addonById(it).executeAsOneOrNull() }
            val unit = linePrice(bill, item, variant, addons)
            // Writes only when the price differs, so the result is true only if some line actually
            // moved.
            if (unit != line.unit_price_paise) { q.repriceBillItem(unit, line.id); changed = true }
        }
        return changed
    }

    /** Parses "v<variantId>;a<addonId>,<addonId>" out of a stored options_key. */
    private fun parseOptionsKey(key: String): Pair<Long?, List<Long>> {
        // For example, "v3;a5,7" gives (3, [5, 7]). "v0" gives no variant, and addon ids that are
        // not numbers are dropped.
        if (key.isEmpty()) return null to emptyList()
        val parts = key.split(";")
        val variantId = parts.firstOrNull { it.startsWith("v") }?.drop(1)?.toLongOrNull()?.takeIf { it > 0 }
        val addonIds = parts.firstOrNull { it.startsWith("a") }?.drop(1)
            ?.split(",")?.mapNotNull { it.toLongOrNull() } ?: emptyList()
        return variantId to addonIds
    }

    /**
     * Raw-material units consumed per ONE unit of a sold line — the static recipe plus the option
     * recipes of its selected size and add-ons, keyed by ingredient.
     */
    private fun stockPerUnit(line: Bill_item): Map<Long, Long> {
        // Quantities for the same ingredient are added together, so a size and an add-on that
        // share an ingredient give one combined entry.
        val agg = HashMap<Long, Long>()
        fun add(inventoryId: Long, qty: Long) {
            agg[inventoryId] = (agg[inventoryId] ?: 0L) + qty
        }
        for (r in q.recipeForMenuItem(line.menu_item_id).executeAsList()) {
            add(r.inventory_item_id, r.qty_milli)
        }
        val (vid, aids) = parseOptionsKey(line.options_key)
        if (vid != null) {
            val variant = q.variantById(vid).executeAsOneOrNull()
            // Option recipes are matched by option name, not id. A variant id that no longer
            // resolves adds nothing.
            if (variant != null) for (o in q.optionRecipeFor(line.menu_item_id, "SIZE", variant.name).executeAsList()) {
                add(o.inventory_item_id, o.qty_milli)
            }
        }
        for (a in aids.mapNotNull { q.addonById(it).executeAsOneOrNull() }) {
            for (o in q.optionRecipeFor(line.menu_item_id, "ADDON", a.name).executeAsList()) {
                add(o.inventory_item_id, o.qty_milli)
            }
        }
        return agg
    }

    // --- options & option recipes ---

    /** Every option-conditioned recipe line configured for an item. */
    fun optionRecipes(menuItemId: Long): List<Option_recipe_line> = q.optionRecipesForItem(menuItemId).executeAsList()

    /** Ids of the items that have any options. */
    fun itemsWithOptions(): Set<Long> = q.itemsWithOptions().executeAsList().toSet()

    /** Rewrites an item's size + add-on options in one transaction. */
    fun saveOptions(
        menuItemId: Long,
        variants: List<OptionInput>,
        groups: List<AddonGroupInput>,
        actor: String,
    ) = db.transaction {
        // Retire-then-insert inside one transaction, so a failure leaves the old options in place.
        saveOptionsInTransaction(menuItemId, variants, groups, actor, this)
    }

    // --- outlet settings ---

    /** The outlet's GST mode; [GstMode.PER_ITEM] when unset or unreadable. */
    fun gstMode(): GstMode = setting("outlet.gst_mode")?.let { runCatching { GstMode.valueOf(it) }.getOrNull() } ?: GstMode.PER_ITEM

    /** Stores the outlet's GST mode. */
    fun setGstMode(mode: GstMode, actor: String) = db.transaction {
        setGstModeInTransaction(mode, actor, this)
    }

    /**
     * The tax treatment of a line — (inclusive, rate). [GstMode.PER_ITEM] keeps the item's own
     * values, [GstMode.INCLUSIVE] forces inclusive at the item's rate; [GstMode.NONE] zeroes both.
     */
    private fun lineTax(itemIncludes: Long, itemRateBp: Long): Pair<Long, Long> = when (gstMode()) {
        // Rates are in basis points; 500 is 5%.
        GstMode.PER_ITEM -> itemIncludes to itemRateBp
        GstMode.INCLUSIVE -> 1L to itemRateBp
        GstMode.NONE -> 0L to 0L
    }

    /** Tax on delivery and container charges: 5%, or none under [GstMode.NONE]. */
    private fun chargesTaxBp(): Long = if (gstMode() == GstMode.NONE) 0L else BillCalculator.DEFAULT_CHARGES_TAX_BP

    /** Stamps a bill printed. */
    fun markBillPrinted(billId: Long, actor: String) = db.transaction {
        markBillPrintedInTransaction(billId, actor, this)
    }

    /** Quick-sell lookup: item whose short code or printed code matches what was typed/scanned. */
    fun findByCode(code: String): Menu_item? {
        val c = code.trim()
        if (c.isEmpty()) return null
        // Short codes match without regard to case, numeric codes only exactly. The first match in
        // menuItems() order wins.
        return menuItems().firstOrNull { it.short_code.equals(c, ignoreCase = true) || it.num_code == c }
    }

    /** Marks an item as a favorite — or unmarks it. */
    fun setFavorite(menuItemId: Long, favorite: Boolean, actor: String) = db.transaction {
        setFavoriteInTransaction(menuItemId, favorite, actor, this)
    }

    // --- open bill & KOT ---

    // --- totals, print, settle ---

    /** Bill totals computed by the pure engine. */
    fun totals(billId: Long): BillTotals {
        val b = q.billById(billId).executeAsOne()
        val lines = billItems(billId).map { it.toLine() }
        // Delivery and container charges are added together and taxed at one rate.
        return BillCalculator.calculate(lines, b.discount_paise, b.delivery_charge_paise + b.container_charge_paise, chargesTaxBp())
    }

    /**
     * Offline types are always 0. A missing or non-numeric setting gives 0, and the result is
     * clamped to 0–10000 bp (0–100%).
     */
    fun commissionBp(type: OrderType): Long = if (!type.isOnline) 0L else (setting("online.commission_bp.${type.name}")?.toLongOrNull() ?: 0L).coerceIn(0L, 10_000L)

    // ---- Delivery platform commission ----------------------------------------------------

    // Commission on the bill total, from basis points, rounded half up.
    fun commissionPaise(bill: Bill): Long =
        (bill.total_paise * bill.commission_bp + 5_000) / 10_000

    /** Period totals of paid bills per channel. */
    fun channelTotals(from: LocalDate, to: LocalDate): List<ChannelTotal> {
        val start = dayRange(from).first
        // One past the last instant of the `to` day, so the whole final day is included.
        val endExcl = dayRange(to).last + 1
        val paid = q.billsBetween(start, endExcl).executeAsList()
            .filter { it.status == "PAID" }
            .groupBy { OrderType.of(it.order_type) }
        // Maps over every OrderType so channels with no paid bills still appear, with zero totals.
        return OrderType.entries.map { t ->
            val bills = paid[t].orEmpty()
            // Commission is rounded per bill and then summed, so it can differ from rounding the
            // channel total once.
            ChannelTotal(t, bills.size.toLong(), bills.sumOf { it.total_paise }, bills.sumOf { commissionPaise(it) })
        }
    }

    // ---- Delivery charges & container fee --------------------------------------------------

    /** Total discount the given inputs would produce on the bill, without saving it. */
    fun previewDiscount(billId: Long, inputs: List<DiscountInput>): Long {
        val items = billItems(billId)
        val lines = items.map { it.toLine() }
        val taxes = BillCalculator.lineTaxes(lines)
        // Maps each bill item id to its menu item's category, one query per item; executeAsOne
        // throws unless exactly one row comes back.
        val categoryOf = items.associate { bi -> bi.id to q.menuItemById(bi.menu_item_id).executeAsOne().category_id }
        // Pre-tax base a discount applies to: its category's lines, its line, or the whole bill.
        val base: (DiscountInput) -> Long = { d -> previewDiscountBase(items, categoryOf, taxes, d) }
        // The cap is the pre-tax sum of every line, not the discounted base.
        return discountAmounts(inputs, taxes.sumOf { it.preTaxPaise }, base).sum()
    }

    /** Per-rule discount amounts (paise) in input order, each capped by its base and the subtotal still left. */
    private fun discountAmounts(inputs: List<DiscountInput>, subtotal: Long, base: (DiscountInput) -> Long): List<Long> {
        // Starts at the whole pre-tax subtotal, so input order decides which rules get clipped.
        var left = subtotal
        return inputs.map { d ->
            val b = base(d)
            // Percent values are basis points, rounded half up: a base of 12345 paise at 1000 bp
            // gives (12345 × 1000 + 5000) / 10000 = 1235.
            val amt = if (d.percent) (b * d.value + 5_000) / 10_000 else d.value
            // Each rule is capped by its own base and by what is left of the subtotal, so earlier
            // inputs take priority and the total never exceeds the subtotal.
            val applied = minOf(amt, b, left)
            left -= applied
            applied
        }
    }

    fun billDiscounts(billId: Long): List<Bill_discount> =
        q.billDiscounts(billId).executeAsList()

    // ---- Complimentary ---------------------------------------------------------------------

    fun setComplimentary(billId: Long, on: Boolean, reason: String, actor: String) {
        db.transaction { setComplimentaryTx(billId, on, reason, actor) }
    }

    // ---- Per-operator discount ceiling ----------------------------------------------------

    fun maxDiscountBp(user: App_user): Long =
        if (Role.valueOf(user.role) >= Role.MANAGER) 10_000L else user.max_discount_bp

    fun setUserMaxDiscount(userId: Long, bp: Long, actor: String) {
        db.transaction { setUserMaxDiscountTx(userId, bp, actor) }
    }

    // ---- Table transfer --------------------------------------------------------------------

    /** Moves the bill to another table. */
    fun moveTable(billId: Long, toTableId: Long, actor: String) {
        db.transaction { moveTableTx(billId, toTableId, actor) }
    }

    // ---- Item images -----------------------------------------------------------------------

    fun setItemImage(menuItemId: Long, name: String?, actor: String) {
        db.transaction { setItemImageTx(menuItemId, name, actor) }
    }

    /** Names of all assigned menu item images. */
    fun menuImages(): List<String> =
        q.menuImages().executeAsList().filterNotNull()

    /** Mark an item open-priced or back to fixed. */
    fun setOpenPrice(menuItemId: Long, open: Boolean, actor: String) {
        db.transaction { setOpenPriceTx(menuItemId, open, actor) }
    }

    // ---- Cash drawer & days ----------------------------------------------------------------

    fun addCashEntry(type: CashEntryType, amountPaise: Long, note: String, actor: String) {
        db.transaction {
            addCashEntryTx(type, amountPaise, note, actor)
        }
    }

    fun cashEntries(date: LocalDate): List<Cash_entry> {
        val r = dayRange(date)
        // The end bound is exclusive, so the day's last instant is included.
        return q.cashEntriesBetween(r.first, r.last + 1).executeAsList()
    }

    fun paymentTotals(date: LocalDate): List<PaymentTotalsBetween> {
        val r = dayRange(date)
        return q.paymentTotalsBetween(r.first, r.last + 1).executeAsList()
    }

    fun cashSummary(date: LocalDate): CashSummary {
        // Sums amounts per entry type; a type with no entries falls back to zero below.
        val entries = cashEntries(date).groupBy { it.type }
            .mapValues { e -> e.value.sumOf { it.amount_paise } }
        // Cash collected on the day: cash payments plus cash advances received.
        val cashSales = paymentTotals(date).filter { it.mode == "CASH" }.sumOf { it.total }
        // A missing CASH entry in the advances counts as zero.
        val cash = cashSales + (advanceReceivedOn(date)[PaymentMode.CASH] ?: 0L)
        val r = dayRange(date)
        // Adds the tips of every paid bill that day, whatever its payment mode.
        val cashTips = q.billsBetween(r.first, r.last + 1).executeAsList()
            .filter { it.status == "PAID" }
            .sumOf { it.tip_paise }
        return CashSummary(
            cash,
            entries["TOPUP"] ?: 0L,
            entries["EXPENSE"] ?: 0L,
            entries["WITHDRAWAL"] ?: 0L,
            cashTips,
        )
    }

    fun closeDay(date: LocalDate, countedCashPaise: Long?, note: String, actor: String) {
        db.transaction { closeDayTx(date, countedCashPaise, note, actor) }
    }

    fun dayEndHistory(limit: Long = 60): List<Day_end> = q.dayEnds(limit).executeAsList()

    /**
     * Looks up the day-end row by the ISO date text, for example 2024-01-31 as yyyy-MM-dd.
     */
    fun dayEnd(date: LocalDate): Day_end? = q.dayEndFor(date.toString()).executeAsOneOrNull()

    fun customerSummaries(): List<CustomerSummaries> =
        q.customerSummaries().executeAsList()

    fun setCustomerGstin(customerId: Long, gstin: String, actor: String) {
        db.transaction { setCustomerGstinTx(customerId, gstin, actor) }
    }

    fun kots(billId: Long): List<Kot> = q.kotsForBill(billId).executeAsList()

    fun cancelBill(billId: Long, reason: String, actor: String) {
        db.transaction { cancelBillTx(billId, reason, actor) }
    }

    fun auditTrail(entity: String, entityId: Long): List<Audit_log> =
        q.auditForEntity(entity, entityId).executeAsList()

    fun collectDue(billId: Long, mode: PaymentMode, amountPaise: Long, actor: String) {
        db.transaction { collectDueTx(billId, mode, amountPaise, actor) }
    }

    // ---- customers (phone-keyed running khata) ----------------------

    /** Upsert keyed on the normalized phone: a new phone adds a customer, a known one gets the
     *  given name, note and locality. Either way the change is audited. */
    fun saveCustomer(phone: String, name: String, note: String, actor: String, locality: String = ""): Long =
        db.transactionWithResult { saveCustomerTx(phone, name, locality, note, actor) }

    fun customer(id: Long): Customer? = q.customerById(id).executeAsOneOrNull()

    fun customerByPhone(phone: String): Customer? =
        q.customerByPhone(normalizePhone(phone)).executeAsOneOrNull()

    // ---- per-customer negotiated price ------------------------------

    fun customerPrices(customerId: Long): List<CustomerPrices> =
        q.customerPrices(customerId).executeAsList()

    fun setCustomerPrice(customerId: Long, menuItemId: Long, pricePaise: Long, actor: String) {
        db.transaction { setCustomerPriceTx(customerId, menuItemId, pricePaise, actor) }
    }

    fun removeCustomerPrice(customerId: Long, menuItemId: Long, actor: String) {
        db.transaction { removeCustomerPriceTx(customerId, menuItemId, actor) }
    }

    fun customerStatement(customerId: Long, from: LocalDate, to: LocalDate): CustomerStatement {
        val fromMs = dayRange(from).first
        // The range is half-open: [start of from, end of to + 1 ms), so both dates are included in
        // full.
        val toExcl = dayRange(to).last + 1
        // PAID orders only.
        val orders = q.customerBillsBetween(customerId, fromMs, toExcl).executeAsList()
            .filter { it.status == "PAID" }
        val byItem = LinkedHashMap<String, Pair<Long, Long>>()
        for (o in orders) {
            for (li in billItems(o.id)) {
                val (qty, rev) = byItem.getOrDefault(li.name_snapshot, 0L to 0L)
                // Lines are grouped by their snapshot name and priced at the unit price on the
                // bill, so a renamed item appears as two rows.
                byItem[li.name_snapshot] = (qty + li.qty) to (rev + li.unit_price_paise * li.qty)
            }
        }
        // Items are sorted by revenue, highest first.
        val items = byItem.map { (n, qr) -> Triple(n, qr.first, qr.second) }
            .sortedWith(compareByDescending<Triple<String, Long, Long>> { it.third })
        // DUE payments on these orders make up the outstanding amount.
        val totalDue = orders.flatMap { payments(it.id) }
            .filter { it.mode == "DUE" }.sumOf { it.amount_paise }
        // Settled is billed minus DUE. Example: billed 10000p with 2500p DUE gives 7500p settled.
        val totalBilled = orders.sumOf { it.total_paise }
        return CustomerStatement(
            orders = orders, items = items,
            billedPaise = totalBilled,
            paidPaise = totalBilled - totalDue,
            duePaise = totalDue,
        )
    }

    // Settles every due bill of the customer; returns the amount collected.
    fun collectAllDue(customerId: Long, mode: PaymentMode, actor: String): Long =
        db.transactionWithResult { collectAllDueTx(customerId, mode, actor) }

    // Dates that fail to parse are treated as absent.
    fun customerDetails(c: Customer): CustomerDetails = CustomerDetails(
        c.email,
        c.birth_date?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
        c.anniversary?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
        c.no_updates == 1L,
        c.is_favorite == 1L,
        c.tags.split(",").filter { it.isNotBlank() },
    )

    /**
     * Counts and totals cover only the latest `limit` orders, but the due amount comes from
     * customerDue over all bills.
     */
    fun customerHistory(customerId: Long, limit: Long = 500): CustomerHistory {
        val orders = q.customerOrders(customerId, limit).executeAsList()
        val paid = orders.filter { it.status == "PAID" }
        return CustomerHistory(
            orders,
            paid.size,
            paid.sumOf { it.total_paise },
            customerDue(customerId),
            orders.maxOfOrNull { it.created_at },
        )
    }

    fun customerDue(customerId: Long): Long = q.customerDue(customerId).executeAsOne()

    // Text with letters searches by name; otherwise the input is treated as a phone number.
    fun searchCustomers(text: String, limit: Long = 8): List<Customer> {
        val t = text.trim()
        val query = when {
            t.any { it.isLetter() } -> t
            // "+91 98765 43210" becomes "919876543210", and dropping 2 removes the country code,
            // leaving "9876543210".
            t.startsWith("+91") -> t.filter { it.isDigit() }.drop(2)
            else -> normalizePhone(t)
        }
        // Queries shorter than 3 characters return nothing without touching the database.
        if (query.length < 3) return emptyList()
        return q.searchCustomers(query, limit).executeAsList()
    }

    /** KOT tickets not yet marked ready. */
    fun pendingKots(): List<KotCard> {
        // Table names are loaded once for all tickets. A table id missing from the map gives a
        // null name.
        val tables = allTables().associate { it.id to it.name }
        return q.pendingKots(dayRange(today()).first).executeAsList().map { k ->
            KotCard(
                k.id, k.kot_no, k.created_at, k.bill_id, k.bill_no, k.order_type,
                k.table_id?.let { tables[it] },
                k.order_note, k.created_by, q.itemsForKot(k.id).executeAsList(),
                k.aggregator_order_id
            )
        }
    }

    /** Marks a KOT ready with the current time. */
    fun markKotReady(kotId: Long, actor: String) =
        db.transaction {
            // The status change and its audit row commit together.
            q.markKotReady(clock(), kotId)
            audit(actor, "KOT_READY", "kot", kotId, "")
        }

    // ---- Waiter (service attribution) ----
    fun waiters() = q.activeWaiters().executeAsList()
    fun allWaiters() = q.allWaiters().executeAsList()
    fun addWaiter(name: String, phone: String, actor: String, note: String = ""): Long =
        addWaiterTransaction(name, phone, note, actor)

    fun updateWaiter(
        id: Long, name: String, phone: String, active: Boolean, actor: String, note: String = ""
    ) = updateWaiterTransaction(id, name, phone, active, note, actor)

    /** Cover count for a running bill. */
    fun setCovers(billId: Long, covers: Long, actor: String) = setCoversTransaction(billId, covers, actor)

    /** Edit the bill note. */
    fun setNote(billId: Long, note: String, actor: String) = setNoteTransaction(billId, note, actor)

    /** Attribute a bill to a waiter (null = unassigned). */
    fun setWaiter(billId: Long, waiterId: Long?, actor: String) = setWaiterTransaction(billId, waiterId, actor)

    // ---- Due / udhaar ----
    /** Prepaid balance for a customer: sum(ADVANCE recv) − sum(ADVANCE used). */
    fun advanceBalance(customerId: Long): Long =
        q.advanceReceived(customerId).executeAsOne() - q.advanceUsed(customerId).executeAsOne()

    /** Per-bill outstanding for one customer (oldest first). */
    private fun dueRows(customerId: Long): List<OrderRow> {
        val phone = q.customerById(customerId).executeAsOne().phone
        // The result is filtered to this customer_id, to PAID status and to a positive due amount,
        // then ordered oldest first.
        return orders(today(), today(), phone, Long.MAX_VALUE)
            .filter { it.order.customer_id == customerId && it.order.status == "PAID" && it.duePaise > 0 }
            .sortedBy { it.order.created_at }
    }

    fun customerAccount(customerId: Long): CustomerAccount {
        val c = q.customerById(customerId).executeAsOne()
        val pays = q.paymentsForCustomer(customerId).executeAsList()
        // udhaar sums only positive DUE rows, while due nets all of them. For example, DUE +1000
        // and -400 give udhaar 1000 and due 600.
        val udhaar = pays.filter { it.mode == "DUE" && it.amount_paise > 0 }.sumOf { it.amount_paise }
        val due = pays.filter { it.mode == "DUE" }.sumOf { it.amount_paise }
        val receipts = q.receiptsForCustomer(customerId).executeAsList()
        // Negative DUE rows with no receipt count as cash collected, except the DUE half of an
        // advance pair, which prepaid money funded.
        val collectedLoose = pays.filter {
            it.mode == "DUE" && it.amount_paise < 0 && it.receipt_id == null && !isAdvanceUse(it, pays)
        }.sumOf { -it.amount_paise }
        // Collected = receipts plus loose DUE collections (advance-funded ones excluded).
        val collected = receipts.sumOf { it.amount_paise } + collectedLoose
        return CustomerAccount(
            c, udhaar, collected, due, advanceBalance(customerId),
            dueRows(customerId),
            c.promise_date?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
            c.promise_note,
        )
    }

    /** The negative half of an advance-funded part-payment (paired with an ADVANCE row at the same instant). */
    private fun isAdvanceUse(p: Payment, all: List<Payment>) = all.any {
        it.bill_id == p.bill_id && it.created_at == p.created_at && it.mode == "ADVANCE"
    }

    fun receivePayment(
        customerId: Long, amountPaise: Long, mode: PaymentMode, actor: String,
        billIds: List<Long>? = null,
        note: String = "", promiseDate: LocalDate? = null, promiseNote: String = "",
    ): ReceiptResult = db.transactionWithResult {
        // The helper's own transaction joins this one, so its writes commit or roll back with it.
        receivePaymentTransaction(
            customerId, mode, amountPaise, billIds.orEmpty(), promiseDate, promiseNote, note, actor,
        )
    }

    /** Remember when a customer who can't settle today plans to pay (null clears). */
    fun setPromise(customerId: Long, date: LocalDate?, note: String, actor: String) =
        db.transaction { setPromiseTransaction(customerId, date, note, actor) }

    private fun useAdvance(customerId: Long, billId: Long, duePaise: Long, actor: String) {
        // Capped at the lesser of balance and due, e.g. balance 500 and due 300 uses 300. A zero
        // or negative result writes nothing.
        val use = minOf(advanceBalance(customerId), duePaise)
        if (use <= 0) return
        // One timestamp is shared by both rows because isAdvanceUse pairs them by bill_id and
        // equal created_at; separate clock() calls could split the pair.
        val now = clock()
        q.insertPayment(billId, "ADVANCE", use, now)
        q.insertPayment(billId, "DUE", -use, now)
        audit(actor, "ADVANCE_USE", "bill", billId, "advance=$use")
    }

    // ---- Customers ----

    fun ledger(customerId: Long): List<LedgerEntry> {
        val pays = q.paymentsForCustomer(customerId).executeAsList()
        // The range 0 to Long.MAX_VALUE fetches every bill, so any bill id can be resolved to its
        // number. Unknown ids simply give no reference.
        val refs = q.customerBillsBetween(customerId, 0, Long.MAX_VALUE).executeAsList()
            .associate { it.id to it.bill_no }
        val raw = mutableListOf<LedgerEntry>()
        // Udhaar raised at a sale: positive DUE payments.
        pays.filter { it.mode == "DUE" && it.amount_paise > 0 }.forEach { p ->
            raw.add(LedgerEntry(p.created_at, LedgerKind.UDHAAR, listOfNotNull(refs[p.bill_id]),
                mode = null, debitPaise = p.amount_paise, creditPaise = 0, balancePaise = 0,
            ))
        }
        // Advance applied at a sale — payment-neutral: shown for visibility, has no debit/credit.
        // The applied amount is carried in the note.
        pays.filter { it.mode == "ADVANCE" }.forEach { p ->
            raw.add(LedgerEntry(p.created_at, LedgerKind.ADVANCE_USED, listOfNotNull(refs[p.bill_id]),
                mode = PaymentMode.ADVANCE, debitPaise = 0, creditPaise = 0, balancePaise = 0,
                note = p.amount_paise.toString(),
            ))
        }
        // Negative DUE entries without a receipt (and not an advance use) are collections credited
        // against the udhaar; their mode comes from the matching non-DUE payment of the same sale.
        pays.filter {
            // Receipt-linked DUE reversals are left out because the receipt's RECEIVED line
            // already credits that amount; counting both would credit it twice.
            it.mode == "DUE" && it.amount_paise < 0 && it.receipt_id == null && !isAdvanceUse(it, pays)
        }.forEach { p ->
            val linkedMode = pays.firstOrNull {
                // The collection's mode is taken from a non-DUE payment on the same bill with the
                // identical timestamp. If there is none, the mode is null.
                it.bill_id == p.bill_id && it.created_at == p.created_at && it.mode != "DUE"
            }?.mode
            raw.add(
                LedgerEntry(
                    p.created_at, LedgerKind.COLLECTED, listOfNotNull(refs[p.bill_id]),
                    mode = linkedMode?.let(PaymentMode::valueOf), debitPaise = 0, creditPaise = -p.amount_paise,
                    balancePaise = 0,
                )
            )
        }
        // Receipts, each listing the bill numbers covered by its non-DUE allocations.
        val allocsByReceipt = pays.filter { it.receipt_id != null && it.mode != "DUE" }.groupBy { it.receipt_id }
        q.receiptsForCustomer(customerId).executeAsList().forEach { r ->
            val allocs = allocsByReceipt[r.id].orEmpty()
            val orderRefs = allocs.mapNotNull { refs[it.bill_id] }
            // PaymentMode.valueOf throws on a stored mode string that isn't an enum name.
            raw.add(LedgerEntry(r.created_at, LedgerKind.RECEIVED, orderRefs, mode = PaymentMode.valueOf(r.mode),
                debitPaise = 0, creditPaise = r.amount_paise, balancePaise = 0,
                advanceKeptPaise = r.advance_paise, note = r.note,
            ))
        }
        // Chronological, then non-advance effects, then advance-usage lines.
        val order = mapOf(LedgerKind.UDHAAR to 0, LedgerKind.RECEIVED to 1, LedgerKind.COLLECTED to 1, LedgerKind.ADVANCE_USED to 2)
        var running = 0L
        // Sorting by time and then kind puts a same-instant udhaar before its collection, so the
        // balance never dips below zero in between. Advance-use lines have zero debit and credit
        // and leave the balance unchanged. Example: udhaar 50000 then receipt 20000 gives balances
        // 50000 and 30000.
        return raw.sortedWith(compareBy({ it.at }, { order[it.kind] })).map { e ->
            running += e.debitPaise - e.creditPaise
            e.copy(balancePaise = running)
        }
    }

    fun customersWithDue(): List<CustomersWithDue> = q.customersWithDue().executeAsList()

    /** Customers whose udhaar follow-up date has arrived, most-overdue first. */
    fun paymentReminders(today: LocalDate = today()): List<PaymentReminder> =
        q.customersWithDue().executeAsList()
            .mapNotNull { row ->
                val d = row.promise_date?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return@mapNotNull null
                // A promise dated today still counts as due.
                if (d.isAfter(today)) return@mapNotNull null
                // executeAsOne throws if the customer row is missing.
                PaymentReminder(q.customerById(row.id).executeAsOne(), row.due, d)
            }
            .sortedBy { it.promiseDate }

    /** Customers whose birthday or anniversary falls on the given day. */
    fun customerDays(today: LocalDate = today()): List<Pair<Customer, CustomerDay>> =
        q.customersWithDates().executeAsList().flatMap { c ->
            listOfNotNull(
                c.takeIf { customerDayHits(today, it.birth_date) }?.let { it to CustomerDay.BIRTHDAY },
                c.takeIf { customerDayHits(today, it.anniversary) }?.let { it to CustomerDay.ANNIVERSARY },
            )
        }

    // ---- Advances ----

    /** The day's advance intake, split by the mode it came in on. */
    fun advanceReceivedOn(date: LocalDate): Map<PaymentMode, Long> =
        dayRange(date).let { r -> q.receiptsBetween(r.first, r.last + 1).executeAsList() }
            .filter { it.advance_paise > 0 }
            .groupBy { PaymentMode.valueOf(it.mode) }
            .mapValues { (_, rs) -> rs.sumOf { it.advance_paise } }

    // --------------------------------------------------------------- self-order inbox

    /** Store incoming self-orders with their lines, skipping ones already saved. Returns how many were added. */
    fun saveSelfOrders(orders: List<SelfOrderIn>): Int = saveSelfOrdersTransaction(orders)

    /** New self-orders, each with its lines. */
    fun newSelfOrders(): List<SelfOrderView> =
        q.newSelfOrders().executeAsList().map { o ->
            SelfOrderView(o, q.selfOrderLines(o.remote_id).executeAsList())
        }

    fun selfOrder(remoteId: String): SelfOrderView? =
        q.selfOrderById(remoteId).executeAsOneOrNull()?.let { o ->
            SelfOrderView(o, q.selfOrderLines(remoteId).executeAsList())
        }

    fun qrCustomers(): List<QrCustomers> = q.qrCustomers().executeAsList()

    /** The self-orders attached to the given bill. */
    fun selfOrdersForBill(billId: Long): List<Self_order> =
        q.selfOrdersForBill(billId).executeAsList()

    // ---------------------------------------------------------------- self-order reporting

    /** Decided self-orders that have not been reported yet. */
    fun unreportedSelfOrders(): List<Self_order> =
        q.unreportedSelfOrders().executeAsList()

    fun markSelfOrderReported(remoteId: String): QueryResult<Long> = q.markSelfOrderReported(remoteId)

    /** A line is usable iff its item is active, not open-price and not the hidden item, it has a
     *  name and a positive qty, its variant belongs to the item, and its addons are valid for the
     *  item's groups. */
    private fun selfLineUsable(l: Self_order_line): Boolean {
        val item = q.menuItemById(l.menu_item_id).executeAsOneOrNull() ?: return false
        if (item.active != 1L || item.open_price == 1L) return false
        if (item.id == hiddenMenuItemId()) return false
        if (l.qty <= 0 || l.name.isEmpty()) return false
        val opts = options(item.id)
        // Non-numeric parts are discarded before the checks below, not treated as invalid.
        val addonIds = l.addon_ids.split(',').mapNotNull { it.toLongOrNull() }
        // An item without variants requires a null variant_id. An item with variants requires a
        // variant_id matching one of them, so null fails.
        return (if (opts.variants.isEmpty()) l.variant_id == null
                else opts.variants.any { it.id == l.variant_id })
            && addonIds.all { a -> opts.addons.any { it.id == a } }
            && opts.groups.all { g -> g.problem(addonIds) == null }
    }

    /** The menu a phone shows: fixed-price visible items, the categories that have them, and the tables. */
    fun selfOrderMenu(): SelfOrderMenu {
        val hidden = hiddenMenuItemId()
        val visibleItems = menuItems().filter { it.open_price == 0L && it.id != hidden }
        val shown = categories().filter { c -> visibleItems.any { it.category_id == c.id } }
        return SelfOrderMenu(
            categories = shown,
            items = visibleItems.map { it to options(it.id) },
            tables = tables(),
            taxesExtra = gstMode() == GstMode.PER_ITEM,
        )
    }

    /** How much each bill still owes — one query, not one per bill. */
    fun outstandingDue(): Map<Long, Long> =
        q.outstandingDue().executeAsList().associate { it.bill_id to it.due }

    fun orders(from: LocalDate, to: LocalDate, search: String = "", limit: Long = 20_000): List<OrderRow> {
        // A non-empty search ignores the date window so any bill can be found by number or text;
        // a leading '#' is stripped.
        val term = search.trim().removePrefix("#")
        // The upper bound is the instant after the last moment of the 'to' day, so the whole day
        // is included.
        val (fromMs, toMs) = if (term.isEmpty()) dayRange(from).first to dayRange(to).last + 1
                             else 0L to Long.MAX_VALUE
        // The term is passed both as text and as a number. When it doesn't parse, -1 is sent.
        val rows = q.orders(fromMs, toMs, term, term.toLongOrNull() ?: -1, limit).executeAsList()
        // Payments are loaded for the whole page in chunks of 500 bill ids instead of one query per row.
        val paysByBill = rows.map { it.id }.chunked(500)
            .flatMap { q.paymentsForBills(it).executeAsList() }.groupBy { it.bill_id }
        return rows.map { OrderRow(it, paysByBill[it.id] ?: emptyList()) }
    }

    // --------------------------------------------------------------- inventory

    fun inventoryItems(): List<Inventory_item> = q.activeInventoryItems().executeAsList()

    /** Where an item is used: menu item id → qty_milli per unit sold. */
    fun usedIn(inventoryItemId: Long): Map<Long, Long> =
        q.recipeLinesForInventory(inventoryItemId).executeAsList()
            .associate { it.menu_item_id to it.qty_milli }

    /** The inventory item with the menu item's name and a 1000‰ recipe line for it, if any. */
    fun trackedStockFor(menuItemId: Long): Inventory_item? {
        // A missing menu item yields null before any inventory lookup.
        val name = q.menuItemById(menuItemId).executeAsOneOrNull()?.name ?: return null
        val recipeLines = q.recipeForMenuItem(menuItemId).executeAsList().associateBy { it.inventory_item_id }
        return allInventoryItems().firstOrNull {
            // Only the menu name is trimmed before the case-insensitive match. A recipe line of
            // exactly 1000‰ is required, and the first matching item wins when several share the
            // name.
            it.name.equals(name.trim(), true) && recipeLines[it.id]?.qty_milli == 1000L
        }
    }

    // ---- Recipes & stock ----

    /** Record a stock movement of [type] for an inventory item at time [at]. */
    fun recordStock(
        inventoryItemId: Long, type: StockEntryType, qtyMilli: Long, note: String?,
        actor: String, at: Long = clock(),
    ) {
        db.transaction {
            recordStock(inventoryItemId, at, type, qtyMilli, note, actor)
        }
    }

    /**
     * Day-wise stock register:
     * opening = balance before the day; in = OPENING + PURCHASE; used = -(CONSUMPTION +
     * REVERSAL); wastage = -WASTAGE; adjust = ADJUSTMENT; count = COUNT; closing = opening + in -
     * used - wastage + adjust + count. Every inventory item gets a row, movement or not.
     */
    fun stockForDay(date: LocalDate): List<StockDayRow> {
        // Movements are fetched up to range.last + 1, one past the range's last value, so
        // movements stamped at range.last fall within the day.
        val range = dayRange(date)
        val beforeBy = q.stockBefore(range.first).executeAsList().associate { it.inventory_item_id to it.qty }
        val dayBy = q.movementsBetween(range.first, range.last + 1).executeAsList().groupBy { it.inventory_item_id }
        return inventoryItems().map {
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
            val countDiff = of(StockEntryType.COUNT)
            StockDayRow(
                it, opening, received, used, wastage, adjustment,
                opening + received - used - wastage + adjustment + countDiff, countDiff,
            )
        }
    }

    /** Latest purchase cost per unit of each inventory item that has one: item id → paise. */
    fun latestUnitCosts(): Map<Long, Long> =
        q.latestUnitCosts().executeAsList().associate { it.inventory_item_id to it.unit_cost_paise }

    /**
     * Stock one unit of an item uses, in milli-units per inventory item: its recipe, plus the
     * option recipe of the size [variantId] when one is given.
     */
    fun recipeUse(menuItemId: Long, variantId: Long?): Map<Long, Long> {
        val use = HashMap<Long, Long>()
        q.recipeForMenuItem(menuItemId).executeAsList()
            .forEach { addStockPerUnit(use, it.inventory_item_id, it.qty_milli) }
        val size = variantId?.let { q.variantById(it).executeAsOneOrNull() }
        if (size != null) q.optionRecipeFor(menuItemId, OptionKind.SIZE.name, size.name).executeAsList()
            .forEach { addStockPerUnit(use, it.inventory_item_id, it.qty_milli) }
        return use
    }

    /** What was bought from each vendor (purchases at their unit cost) and what was paid to it. */
    fun vendorTotals(): List<VendorTotal> =
        q.vendorTotals { vendor, purchased, paid -> VendorTotal(vendor, purchased, paid) }.executeAsList()

    // ---- Outlet identity ----

    fun setting(key: String): String? = q.getSetting(key).executeAsOneOrNull()

    /**
     * This single write runs outside any transaction.
     */
    override fun putSetting(key: String, value: String) {
        q.putSetting(key, value)
    }

    override fun getSetting(key: String): String? = setting(key)

    /** Grows with every change to the menu, its sizes and add-ons, as the outbox records them. */
    override fun menuDataVersion(): Long = q.menuDataVersion().executeAsOne()

    /**
     * Absent settings become empty strings, so a missing value and a saved blank look the same.
     */
    fun outletProfile(): OutletProfile = OutletProfile(
        name = setting("outlet.name") ?: "",
        address = setting("outlet.address") ?: "",
        phone = setting("outlet.phone") ?: "",
        gstin = setting("outlet.gstin") ?: "",
        fssai = setting("outlet.fssai") ?: "",
        billFooter = setting("bill.footer") ?: "",
        showBrand = setting("bill.brand") != "0",
    )

    // ---- Catalog (menu) ----

    // The category holding the hidden menu item is left out of the list.
    fun allCategories(): List<Category> {
        // When no hidden menu item is set, or it no longer exists, every category is listed.
        // Otherwise its whole category is dropped, along with any other items in it.
        val hiddenCat = hiddenMenuItemId()
            ?.let { q.menuItemById(it).executeAsOneOrNull()?.category_id }
        return q.allCategories().executeAsList().filter { hiddenCat == null || it.id != hiddenCat }
    }

    /**
     * The hidden id is looked up again for each row the filter checks.
     */
    fun allMenuItems(): List<Menu_item> =
        q.allMenuItems().executeAsList()
            .filter { it.id != hiddenMenuItemId() }

    fun allTables(): List<Dining_table> = q.allTables().executeAsList()

    // ---- Catalog editing ----

    // ---- Inventory / recipes ----

    fun allInventoryItems(): List<Inventory_item> = q.allInventoryItems().executeAsList()

    fun recipe(menuItemId: Long): List<RecipeLinesWithNames> =
        q.recipeLinesWithNames(menuItemId).executeAsList()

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

    /**
     * Checks [pin] against users of at least [minRole]. Returns the first
     * approving user, or null. A successful approval is audited.
     */
    fun approve(pin: String, minRole: Role): App_user? {
        // Roles compare by enum declaration order. A stored role name that is not in Role makes
        // valueOf throw. When several users match, the first in users() order is returned.
        val user = users().firstOrNull { Role.valueOf(it.role) >= minRole && verifyPin(pin, it.pin_hash) }
        if (user != null) audit(user.name, "APPROVE", "app_user", user.id, "min=${minRole.name}")
        return user
    }

    /**
     * Validates the code formats, rejects a letter code already used by a different
     * active item, and makes room for a numeric code.
     */
    private fun requireCodesFree(shortCode: String?, numCode: String?, selfId: Long?) {
        if (shortCode != null) {
            require(shortCode.first().isLetter() && shortCode.all { it.isLetterOrDigit() }) {
                "letter code must start with a letter, like MC"
            }
        }
        if (numCode != null) {
            require(numCode.all { it.isDigit() }) { "number code must be digits only, like 12" }
        }
        val others = q.allMenuItems().executeAsList().filter { it.id != selfId && it.active == 1L }
        if (shortCode != null) {
            // Letter codes clash regardless of case, so "mc" is rejected when "MC" is in use.
            // Inactive items and the item itself are ignored.
            require(others.none { it.short_code.equals(shortCode, ignoreCase = true) }) {
                "code $shortCode is already used"
            }
        }
        if (numCode != null) makeRoomForNumCode(numCode, selfId)
    }

    /**
     * If [code] is already taken, shifts that item and every item with a numeric code
     * AFTER it up by one (1,2,3,… -> 2,3,4,…). Only other active items are touched,
     * and only their numeric codes move.
     */
    private fun makeRoomForNumCode(code: String, selfId: Long?) {
        // A code that does not parse as a Long (for example an empty string) shifts nothing.
        val wanted = code.toLongOrNull() ?: return
        val others = q.allMenuItems().executeAsList().filter { it.id != selfId && it.active == 1L }
        if (others.none { it.num_code == code }) return // free, nothing to move
        // Walk from the highest so shifting up never collides with an unmoved item.
        val toShift = others
            .mapNotNull { m -> m.num_code?.toLongOrNull()?.let { n -> m to n } }
            .filter { (_, n) -> n >= wanted }
            .sortedByDescending { (_, n) -> n }
        for ((m, n) in toShift) {
            // Walking highest first: with wanted 2 and codes 1, 2, 3, item 3 moves to 4 before
            // item 2 moves to 3, so two items never hold the same code. Code 1 stays put.
            q.setNumCode((n + 1).toString(), clock(), m.id)
            audit(SYSTEM, "MENU_NUM_CODE", "menu_item", m.id, "$n->${n + 1}")
        }
    }

    /**
     * Recomputes and stores a bill's totals from its current items.
     *
     * If no [discountPaise] is given and the bill has discount lines, they are
     * re-applied (via [applyDiscounts], which writes totals); otherwise a plain
     * recalc is done, using [discountPaise] or the bill's stored discount.
     */
    private fun recalc(billId: Long, discountPaise: Long? = null) {
        // An explicit discountPaise skips the stored discount lines and is used as the bill
        // discount directly.
        if (discountPaise == null) {
            val discountLines = q.billDiscounts(billId).executeAsList()
            if (discountLines.isNotEmpty()) {
                // applyDiscounts already writes the totals, so falling through would overwrite
                // them with a plain recalc.
                reapplyDiscounts(billId, discountLines)
                return
            }
        }
        val bill = q.billById(billId).executeAsOne()
        val lines = billItems(billId).map { it.toLine() }
        // Delivery and container charges are summed and taxed together at the charges rate.
        val t = BillCalculator.calculate(
            lines = lines,
            discountPaise = discountPaise ?: bill.discount_paise,
            chargesPaise = bill.delivery_charge_paise + bill.container_charge_paise,
            chargesTaxBp = chargesTaxBp(),
        )
        q.updateBillTotals(
            subtotal_paise = t.subtotalPaise,
            discount_paise = t.discountPaise,
            tax_paise = t.taxPaise,
            round_off_paise = t.roundOffPaise,
            total_paise = t.totalPaise,
            id = billId,
        )
    }

    /** Re-applies the stored discount lines as the system user, without auditing. */
    private fun reapplyDiscounts(billId: Long, lines: List<Bill_discount>) {
        val inputs = lines.map {
            DiscountInput(DiscountScope.valueOf(it.scope), it.target_id, it.kind == "PERCENT", it.value_, it.reason)
        }
        // Not audited, so recalculating totals adds no audit rows for discounts that were already
        // logged when first applied.
        applyDiscounts(billId, inputs, actor = SYSTEM, audited = false)
    }

    private fun audit(actor: String, action: String, entity: String, id: Long, detail: String?) {
        q.insertAudit(clock(), actor, action, entity, id, detail)
    }

    private fun Bill_item.toLine() =
        BillLine(unit_price_paise, qty, tax_rate_bp, price_includes_tax == 1L)
    /** Makes room at [sortOrder] by shifting that category and every later one up by one. */
    private fun makeRoomForSort(sortOrder: Long, selfId: Long?, actor: String) {
        val others = q.allCategories().executeAsList().filter { it.id != selfId }
        // Example: inserting at 2 with orders 1, 2, 3 moves 3 to 4, then 2 to 3, leaving 2 free.
        if (others.none { it.sort_order == sortOrder }) return
        others.filter { it.sort_order >= sortOrder }
            .sortedByDescending { it.sort_order } // highest first so moving up never collides
            .forEach { c ->
                q.setCategorySort(c.sort_order + 1, c.id)
                audit(actor, "CATEGORY_SORT", "category", c.id, "${c.sort_order}->${c.sort_order + 1}")
            }
    }

    private fun requireOpen(billId: Long): Bill =
        q.billById(billId).executeAsOne().also {
            // Returns the bill only when its status is OPEN. Otherwise it throws
            // BillNotOpenException.
            if (it.status != "OPEN") throw BillNotOpenException(billId)
        }

    /** Body of the add-category transaction; returns the new category id. */
    private fun addCategoryTx(sortOrder: Long, actor: String, name: String, transaction: TransactionWithReturn<Long>): Long {
        // Room is made before the insert, so the new row's sort_order is not shared with any other
        // category. selfId is null because the row does not exist yet.
        makeRoomForSort(sortOrder, null, actor)
        q.insertCategory(name = name, sort_order = sortOrder)
        // Read immediately after the insert so the id belongs to the row just added.
        val id = q.lastInsertRowId().executeAsOne()
        audit(actor, "CATEGORY_ADD", "category", id, name)
        return id
    }

    private fun addMenuItemTx(
        shortCode: String?, numCode: String?, onlinePricePaise: Long?, categoryId: Long, name: String, pricePaise: Long, taxRateBp: Long,
        priceIncludesTax: Boolean, foodType: String, favorite: Boolean, actor: String, transaction: TransactionWithReturn<Long>,
    ): Long {
        // With selfId null, every active item counts as another item.
        requireCodesFree(shortCode, numCode, null)
        require(onlinePricePaise == null || onlinePricePaise >= 0) { "online price cannot be negative" }
        q.insertMenuItem(
            category_id = categoryId, name = name, short_code = shortCode, price_paise = pricePaise,
            tax_rate_bp = taxRateBp, price_includes_tax = priceIncludesTax.toLong(),
            food_type = foodType, updated_at = clock(),
        )
        val id = q.lastInsertRowId().executeAsOne()
        // Set the optional num_code/favorite/online price now, in the same transaction.
        if (numCode != null || favorite || onlinePricePaise != null) {
            val row = q.menuItemById(id).executeAsOne()
            q.updateMenuItem(
                category_id = row.category_id, name = row.name, short_code = row.short_code,
                price_paise = row.price_paise, tax_rate_bp = row.tax_rate_bp,
                price_includes_tax = row.price_includes_tax, food_type = row.food_type,
                active = row.active, updated_at = row.updated_at, is_favorite = favorite.toLong(),
                num_code = numCode, online_price_paise = onlinePricePaise, id = id,
            )
        }
        audit(actor, "MENU_ADD", "menu_item", id, "$name price=$pricePaise")
        return id
    }

    private fun addTableTx(name: String, area: String, actor: String, transaction: TransactionWithReturn<Long>): Long {
        q.insertTable(name)
        val id = q.lastInsertRowId().executeAsOne()
        // A blank area leaves the table's area unset, and a given area is stored trimmed.
        if (area.isNotBlank()) q.setTableArea(area.trim(), id)
        audit(actor, "TABLE_ADD", "dining_table", id, name)
        return id
    }

    private fun createBillTx(orderType: OrderType, tableId: Long?, actor: String, transaction: TransactionWithReturn<Long>): Long {
        // The next bill number is one past the highest, for example 41 gives 42, and it is read
        // and inserted within the same transaction.
        val billNo = q.maxBillNo().executeAsOne() + 1
        q.insertBill(bill_no = billNo, order_type = orderType.name, table_id = tableId, created_at = clock(), created_by = actor)
        val id = q.lastInsertRowId().executeAsOne()
        audit(actor, "CREATE", "bill", id, "no=$billNo type=$orderType table=$tableId")
        return id
    }

    /**
     * Add one item line. Open-price items take the entered price plus their add-ons; other
     * items are priced from the menu. Selecting an existing variant/add-on combination
     * increments the matching unsent line instead of creating duplicates.
     */
    fun addItem(
        billId: Long,
        menuItemId: Long,
        qty: Long = 1,
        variantId: Long? = null,
        addonIds: List<Long> = emptyList(),
        pricePaise: Long? = null,
    ): Unit {
        q.transaction {
            requireOpen(billId)

            val item = q.menuItemById(menuItemId).executeAsOne()
            if (item.open_price == 1L)
                require(pricePaise != null && pricePaise > 0) { "enter the price for ${item.name}" }
            val opts = options(menuItemId)
            val variant = variantId?.let { id ->
                opts.variants.firstOrNull { it.id == id }
                    ?: throw IllegalArgumentException("size $id is not on this item")
            }
            // An item that has sizes always needs one chosen.
            require(opts.variants.isEmpty() || variant != null) { "choose a size for ${item.name}" }
            // Add-on ids are de-duplicated and sorted so the same selection in any order gives the
            // same key and price, e.g. [5, 3, 5] becomes [3, 5].
            val addons = addonIds.distinct().sorted().map { id ->
                opts.addons.firstOrNull { it.id == id }
                    ?: throw IllegalArgumentException("add-on $id is not on this item")
            }
            opts.groups.forEach { g ->
                when (g.problem(addonIds)) {
                    SelectionProblem.TOO_FEW -> require(false) { "choose at least ${g.group.min_select} from ${g.group.name}" }
                    SelectionProblem.TOO_MANY -> require(false) { "choose at most ${g.group.max_select} from ${g.group.name}" }
                    null -> Unit
                }
            }

            // For an open-price item the variant price is not used. An entered 15000 with add-ons
            // of 2000 and 1000 gives 18000. A price passed for a non-open item is ignored.
            val price = if (pricePaise != null && item.open_price == 1L)
                pricePaise + addons.sumOf { it.price_paise }
            else
                linePrice(q.billById(billId).executeAsOne(), item, variant, addons)

            // The cart key gives the same item+variant+add-ons the same base but never merges
            // an open item typed at a different price.
            val key = buildString {
                // Key examples: variant 4 with add-ons 3 and 5 gives "v4;a3,5". An open item at
                // 12000 paise adds ";p12000". A plain item with no options gets an empty key, so
                // repeat taps merge into one line.
                if (variant != null || addons.isNotEmpty())
                    append("v").append(variant?.id ?: 0L).append(";a")
                        .append(addons.joinToString(",") { it.id.toString() })
                if (pricePaise != null && item.open_price == 1L) append(";p").append(pricePaise)
            }
            val name = item.name +
                (variant?.let { " (${it.name})" } ?: "") +
                addons.joinToString("") { " + ${it.name}" }

            // Only unsent lines are merged, so a line already on a KOT is never changed here.
            val existing = q.unsentItemsForBill(billId).executeAsList()
                .firstOrNull { it.menu_item_id == menuItemId && it.options_key == key }
            if (existing != null) {
                // A merged line keeps its stored price and only its quantity grows.
                q.updateBillItemQty(existing.qty + qty, existing.id)
            } else {
                val (includes, rate) = lineTax(item.price_includes_tax, item.tax_rate_bp)
                q.insertBillItem(
                    billId, item.id, name, price, includes, rate, qty, key,
                )
            }
            // Totals are recalculated inside the same transaction as the line change.
            recalc(billId)
        }
    }

    /**
     * If an unsent open line with the same name and price exists, add one to its quantity
     * rather than creating another identical row.
     */
    fun addOpenItem(
        billId: Long,
        name: String,
        pricePaise: Long,
        actor: String,
        taxRateBp: Long = 500L,
    ): Unit {
        q.transaction {
            requireOpen(billId)
            require(name.isNotBlank()) { "item name is required" }
            require(pricePaise > 0) { "price must be more than zero" }
            val menuId = openItemMenuId()
            // The trimmed, lower-cased name lets "Tea " and "tea" at 1500 share the key
            // "open:tea:1500", while a different price gets its own line.
            val key = "open:${name.trim().lowercase()}:$pricePaise"
            val existing = q.unsentItemsForBill(billId).executeAsList()
                .firstOrNull { it.menu_item_id == menuId && it.options_key == key }
            if (existing != null) {
                q.updateBillItemQty(existing.qty + 1, existing.id)
            } else {
                // Open items are stored as not tax-inclusive, at the rate given by the caller.
                val (includes, rate) = lineTax(0L, taxRateBp)
                q.insertBillItem(
                    billId, menuId, name.trim(), pricePaise, includes, rate, 1, key,
                )
            }
            audit(actor, "OPEN_ITEM", "bill", billId, "${name.trim()} price=$pricePaise")
            recalc(billId)
        }
    }

    /**
     * Adds qty to the running total for one inventory item.
     */
    private fun addStockPerUnit(uses: HashMap<Long, Long>, inventoryId: Long, qty: Long) {
        uses[inventoryId] = (uses[inventoryId] ?: 0L) + qty
    }

    /**
     * Replace the active option tree. Old rows are retired rather than deleted.
     */
    private fun saveOptionsInTransaction(
        menuItemId: Long,
        variants: List<OptionInput>,
        groups: List<AddonGroupInput>,
        actor: String,
        tx: TransactionWithoutReturn,
    ): Unit {
        val allAddons = groups.flatMap { it.addons }
        (variants + allAddons).forEach {
            // Names and prices are checked before any row is retired.
            require(it.name.isNotBlank() && it.pricePaise >= 0L) {
                "every size / add-on needs a name and a price"
            }
        }
        groups.forEach { g ->
            require(g.name.isNotBlank()) { "every add-on group needs a name" }
            // A max of 0 means no upper limit. Otherwise the range must fit the group's add-ons.
            require(g.min >= 0L && g.max >= 0L && (g.max == 0L || g.max >= g.min) &&
                g.min <= g.addons.size.toLong()) {
                "${g.name}: min/max do not fit its ${g.addons.size} add-ons"
            }
        }
        q.retireVariants(menuItemId)
        q.retireAddons(menuItemId)
        q.retireAddonGroups(menuItemId)
        variants.forEach { v ->
            require((v.onlinePricePaise ?: 0L) >= 0L) { "online price cannot be negative" }
        }
        // The list position becomes the stored sort order.
        variants.forEachIndexed { i, v ->
            q.insertVariant(menuItemId, v.name.trim(), v.pricePaise, i.toLong(), v.onlinePricePaise)
        }
        groups.forEachIndexed { gi, g ->
            q.insertAddonGroup(menuItemId, g.name.trim(), g.min, g.max, gi.toLong())
            // Read the new group id straight after its insert and before any add-on insert, so the
            // add-ons attach to this group.
            val groupId = q.lastInsertRowId().executeAsOne()
            g.addons.forEachIndexed { ai, a ->
                q.insertAddon(menuItemId, groupId, a.name.trim(), a.pricePaise, ai.toLong())
            }
        }
        // Option recipes are rebuilt from the new configuration.
        q.deleteOptionRecipesForItem(menuItemId)
        // Option recipes are stored against the trimmed option name, not a row id.
        variants.forEach { saveOptionStock(menuItemId, OptionKind.SIZE, it) }
        allAddons.forEach { saveOptionStock(menuItemId, OptionKind.ADDON, it) }
        audit(actor, "MENU_OPTIONS", "menu_item", menuItemId, "sizes=${variants.size} groups=${groups.size}")
    }

    private fun saveOptionStock(menuItemId: Long, kind: OptionKind, o: OptionInput) {
        // Stock lines with zero or negative quantity are dropped.
        o.stock.filter { it.qtyMilli > 0L }.forEach {
            q.insertOptionRecipe(menuItemId, kind.name, o.name.trim(), it.inventoryItemId, it.qtyMilli)
        }
    }

    private fun setGstModeInTransaction(
        mode: GstMode,
        actor: String,
        tx: TransactionWithoutReturn,
    ): Unit {
        putSetting("outlet.gst_mode", mode.name)
        audit(actor, "GST_MODE", "setting", 0L, mode.name)
    }

    private fun markBillPrintedInTransaction(
        billId: Long,
        actor: String,
        tx: TransactionWithoutReturn,
    ): Unit {
        q.markBillPrinted(clock(), billId)
        audit(actor, "BILL_PRINT", "bill", billId, null)
    }

    private fun setFavoriteInTransaction(
        menuItemId: Long,
        favorite: Boolean,
        actor: String,
        tx: TransactionWithoutReturn,
    ): Unit {
        q.setFavorite(favorite.toLong(), clock(), menuItemId)
        audit(actor, "MENU_FAVORITE", "menu_item", menuItemId, "favorite=$favorite")
    }

    /**
     * Change a line that has not been sent to the kitchen yet. A qty of zero or less removes
     * it; once sent, the line has to be voided with a reason instead.
     */
    fun changeQty(billItemId: Long, newQty: Long, actor: String): Unit {
        q.transaction {
            val line = q.billItemById(billItemId).executeAsOne()
            requireOpen(line.bill_id)
            // Uses check, so a sent line fails with IllegalStateException rather than
            // IllegalArgumentException.
            check(line.kot_id == null) { "item already sent to kitchen; void it with a reason" }
            // The line is voided with a reason rather than deleted, and the void is audited.
            if (newQty <= 0) {
                q.voidBillItem("removed before KOT", billItemId)
                audit(actor, "VOID_ITEM", "bill_item", billItemId, "removed before KOT")
            } else {
                q.updateBillItemQty(newQty, billItemId)
            }
            recalc(line.bill_id)
        }
    }

    /** Void one line (reason required) and re-total. Only on an open bill. */
    fun voidItem(billItemId: Long, reason: String, actor: String) {
        q.transaction {
            // A failed check throws inside the transaction before any write, so nothing is stored.
            require(reason.isNotBlank()) { "a reason is required" }
            val item = q.billItemById(billItemId).executeAsOne()
            requireOpen(item.bill_id)
            q.voidBillItem(reason, billItemId)
            audit(actor, "VOID_ITEM", "bill_item", billItemId, "${item.name_snapshot} x${item.qty}: $reason")
            // Re-totals after the void, so a voided line drops out of the bill total.
            recalc(item.bill_id)
        }
    }

    /** Manual discount: replaces any itemised discounts on the bill with a flat amount. */
    fun setDiscount(billId: Long, discountPaise: Long, actor: String) {
        q.transaction {
            requireOpen(billId)
            // Clears itemised rows so they can't disagree with the flat amount passed to recalc.
            q.deleteBillDiscounts(billId)
            recalc(billId, discountPaise)
            audit(actor, "DISCOUNT", "bill", billId, "paise=$discountPaise")
        }
    }

    /**
     * Send the bill's unsent items to the kitchen under the next KOT number of the business day.
     * No-op if nothing is pending. Returns the KOT number or null.
     */
    fun sendKot(billId: Long, actor: String): Long? = q.transactionWithResult {
        requireOpen(billId)
        val pending = q.unsentItemsForBill(billId).executeAsList()
        if (pending.isEmpty()) return@transactionWithResult null
        val now = clock()
        val day = dayRange(businessDayOf(now))
        // KOT numbers restart each business day. The upper bound is exclusive, so last + 1 still
        // counts the day's final instant. Reading the max and inserting happen in one transaction.
        val kotNo = q.maxKotNoBetween(day.first, day.last + 1).executeAsOne() + 1
        q.insertKot(billId, kotNo, now)
        // Must run straight after insertKot so it returns that KOT's row id.
        val kotId = q.lastInsertRowId().executeAsOne()
        q.attachKot(kotId, billId)
        audit(actor, "KOT", "bill", billId, "kot=$kotNo")
        kotNo
    }

    /**
     * Record split / final payments and close the bill. [payments] must sum to total plus any
     * [tipPaise] minus any [waivedPaise].
     */
    fun settle(
        billId: Long,
        payments: Map<PaymentMode, Long>,
        actor: String,
        tipPaise: Long = 0,
        waivedPaise: Long = 0,
        gateway: String = "",
        note: String = "",
    ) = q.transaction {
        val bill = requireOpen(billId)
        // Any exception thrown below rolls back the whole transaction, including stock debits and
        // payment rows.
        val lines = billItems(billId)
        require(lines.isNotEmpty()) { "cannot settle an empty bill" }
        // Waived is capped at the bill total, so the amount owed before the tip is never negative.
        require(tipPaise >= 0 && waivedPaise in 0..bill.total_paise) { "tip / waived amount out of range" }
        val paid = payments.values.sum()
        // Example: total 50000, tip 2000, waived 500 means the payments must sum to exactly 51500.
        require(paid == bill.total_paise + tipPaise - waivedPaise) {
            "payments $paid do not match total ${bill.total_paise} + tip $tipPaise - waived $waivedPaise"
        }
        val due = payments[PaymentMode.DUE] ?: 0L
        require(due == 0L || bill.customer_id != null) { "due needs a customer on the order" }
        // Swiggy / Zomato: the aggregator's order number is required and the commission rate
        // is pinned on the bill.
        val type = OrderType.of(bill.order_type)
        if (type != null && type.isOnline) {
            require(bill.aggregator_order_id.isNotBlank()) { "enter the ${type.name.lowercase()} order number" }
            // The rate is copied onto the bill at settle, so later changes to the setting leave
            // settled bills as they are.
            q.setBillCommission(commissionBp(type), billId)
        }
        val now = clock()
        q.setBillSettlement(tipPaise, waivedPaise, actor, billId)
        // Modes with zero or negative amounts get no payment row. Gateway and note are kept only
        // for OTHER.
        payments.filterValues { it > 0 }.forEach { (mode, amount) ->
            val isOther = mode == PaymentMode.OTHER
            q.insertPaymentDetailed(billId, mode.name, amount, now,
                if (isOther) gateway.trim() else "",
                if (isOther) note.trim() else "")
        }
        q.markBillPaid(now, billId)
        // Deduct stock for every line at settle.
        lines.forEach { line ->
            // Lines with a size or add-ons also debit the option recipes they selected.
            stockPerUnit(line).forEach { (itemId, perUnitMilli) ->
                // Recipe amounts are per unit in milli-units. For example, 250 per unit with 3
                // sold debits 750.
                q.insertStockEntry(itemId, now, "CONSUMPTION", -(perUnitMilli * line.qty), billId, "bill ${bill.bill_no}")
            }
        }
        audit(actor, "SETTLE", "bill", billId, payments.entries.joinToString { "${it.key}=${it.value}" } + " tip=$tipPaise waived=$waivedPaise")
        // Whatever this bill owes on due is netted off the customer's advance.
        bill.customer_id?.let { useAdvance(it, billId, due, actor) }
    }

    /**
     * Move an already-settled bill's payment between modes after the fact. Records a reversal
     * on [from] and a fresh payment on [to] instead of rewriting history, so both sides stay
     * visible.
     */
    fun changePaymentMode(
        billId: Long, from: PaymentMode, to: PaymentMode, amountPaise: Long,
        gateway: String = "", actor: String,
    ) = q.transaction {
        require(from != to && from != PaymentMode.DUE && to != PaymentMode.DUE) {
            "use collect due for udhaar"
        }
        val bill = q.billById(billId).executeAsOne()
        // Throws IllegalStateException, not IllegalArgumentException, because this is about the
        // bill's state, not bad input.
        check(bill.status == "PAID") { "only a settled bill can change payment mode" }
        // Earlier mode-change reversals are negative rows, so they lower this sum. A mode can't be
        // moved out twice.
        val paidFrom = payments(billId).filter { it.mode == from.name }.sumOf { it.amount_paise }
        require(amountPaise in 1..paidFrom) {
            "amount must be between 1 paisa and ${from.name} paid $paidFrom"
        }
        val now = clock()
        // The negative row on the old mode and the positive row on the new one net to zero, so the
        // bill total is unchanged.
        q.insertPaymentDetailed(billId, from.name, -amountPaise, now, "", "mode change")
        q.insertPaymentDetailed(billId, to.name, amountPaise, now,
            if (to == PaymentMode.OTHER) gateway.trim() else "", "mode change")
        audit(actor, "PAYMENT_MODE", "bill", billId, "${from.name}->${to.name} $amountPaise")
    }

    /** Switch an open bill to another order type (never to DINE_IN), re-pricing it if needed. */
    fun setOrderType(billId: Long, type: OrderType, actor: String) = q.transaction {
        val bill = requireOpen(billId)
        require(type != OrderType.DINE_IN) { "pick a table for a dine-in order" }
        // Re-selecting the current type changes nothing and writes no audit row.
        if (bill.order_type == type.name) return@transaction
        q.setBillOrderType(type.name, billId)
        // Re-totals only when repriceOpenBill reports that prices changed.
        if (repriceOpenBill(billId)) {
            recalc(billId)
        }
        audit(actor, "ORDER_TYPE", "bill", billId, "${bill.order_type}->${type.name}")
    }

    /** The Swiggy / Zomato order number, written in after pulling it off the aggregator app. */
    fun setAggregatorOrderId(billId: Long, orderId: String, actor: String) = q.transaction {
        // Example: " # 12345 " becomes "12345". Anything past 30 characters is dropped.
        val clean = orderId.trim().removePrefix("#").trim().take(30)
        q.setBillAggregatorId(clean, billId)
        audit(actor, "AGGREGATOR_ID", "bill", billId, clean)
    }

    /** The aggregator's commission in basis points, stored as a setting per online order type. */
    fun setCommissionBp(type: OrderType, bp: Long, actor: String) = q.transaction {
        require(type.isOnline) { "commission is only for Swiggy / Zomato" }
        // 10000 bp is 100%, so 2250 means 22.5%.
        require(bp in 0..10000) { "commission must be 0 to 100%" }
        putSetting("online.commission_bp.${type.name}", bp.toString())
        audit(actor, "COMMISSION", "setting", 0, "${type.name}=$bp")
    }

    /** Delivery and container charges on an open bill. */
    fun setCharges(billId: Long, deliveryPaise: Long, containerPaise: Long, actor: String) =
        q.transaction {
            requireOpen(billId)
            require(deliveryPaise >= 0 && containerPaise >= 0) { "charges cannot be negative" }
            q.setBillCharges(deliveryPaise, containerPaise, billId)
            audit(actor, "CHARGES", "bill", billId, "delivery=$deliveryPaise container=$containerPaise")
            recalc(billId)
        }

    /**
     * Apply a set of discounts to an open bill in one transaction, then one recalc. Each input
     * can target all items, a category, or a single item, be flat or percent, and carry a
     * reason (required). The stored amounts sum to the discount passed to recalc.
     */
    fun applyDiscounts(billId: Long, inputs: List<DiscountInput>, actor: String, audited: Boolean = true): Long =
        q.transactionWithResult {
            requireOpen(billId)
            inputs.forEach { d ->
                require(d.reason.isNotBlank()) { "every discount needs a reason" }
                // A percent value may not exceed 10000. A flat value only has to be non-negative.
                require(d.value >= 0 && (!d.percent || d.value <= 10000)) { "discount value out of range" }
                require(d.scope == DiscountScope.ALL || d.targetId != null) { "pick the category or item" }
            }
            val lines = billItems(billId)
            val taxes = BillCalculator.lineTaxes(lines.map { it.toLine() })
            // This runs one menu lookup per line to find its category.
            val categoryOf = lines.associate { it.id to q.menuItemById(it.menu_item_id).executeAsOne().category_id }
            // Pre-tax amount of the lines a discount applies to.
            fun base(d: DiscountInput): Long = lines.indices
                .filter { i -> when (d.scope) {
                    DiscountScope.ALL -> true
                    DiscountScope.CATEGORY -> categoryOf[lines[i].id] == d.targetId
                    DiscountScope.ITEM -> lines[i].menu_item_id == d.targetId
                } }.sumOf { taxes[it].preTaxPaise }
            // Percent discounts are taken on pre-tax amounts, not on tax-inclusive prices.
            val subtotal = taxes.sumOf { it.preTaxPaise }
            val amounts = discountAmounts(inputs, subtotal, ::base)
            // Replaces the bill's earlier discount rows, so applying again does not stack
            // discounts.
            q.deleteBillDiscounts(billId)
            inputs.forEachIndexed { i, d ->
                q.insertBillDiscount(billId, d.scope.name, d.targetId,
                    if (d.percent) "PERCENT" else "FLAT", d.value, amounts[i], d.reason.trim())
            }
            val total = amounts.sum()
            recalc(billId, total)
            if (audited) audit(actor, "DISCOUNT", "bill", billId, "paise=$total lines=${inputs.size} ${inputs.joinToString { it.reason }}")
            total
        }
    private fun setComplimentaryTx(billId: Long, on: Boolean, reason: String, actor: String) {
        requireOpen(billId)
        q.setBillComplimentary(if (on) 1 else 0, billId)
        if (on) {
            // Complimentary is a 100% discount on the whole bill, with charges cleared.
            q.setBillCharges(0, 0, billId)
            // 10_000 basis points is 100%, the same scale as the per-user ceiling.
            applyDiscounts(billId, listOf(DiscountInput(DiscountScope.ALL, null, true, 10_000L, reason)), actor)
        } else {
            applyDiscounts(billId, emptyList(), actor)
        }
        audit(actor, "COMPLIMENTARY", "bill", billId, "on=$on $reason")
    }

    /** Per-user discount ceiling, in basis points. */
    private fun setUserMaxDiscountTx(userId: Long, bp: Long, actor: String) {
        require(bp in 0L..10_000L) { "max discount must be 0 to 100%" }
        q.setUserMaxDiscount(bp, userId)
        audit(actor, "USER_MAX_DISCOUNT", "app_user", userId, "bp=$bp")
    }

    /** Move an open order to another free table. */
    private fun moveTableTx(billId: Long, toTableId: Long, actor: String) {
        val bill = requireOpen(billId)
        // This also rejects moving the order to the table it is already on, because that table's
        // open bill is this one.
        check(q.openBillForTable(toTableId).executeAsOneOrNull() == null) { "that table already has an order" }
        q.moveBillTable(toTableId, billId)
        audit(actor, "MOVE_TABLE", "bill", billId, "${bill.table_id}->$toTableId")
    }

    /** Attach a photo name to an item, or clear it with null. */
    private fun setItemImageTx(menuItemId: Long, name: String?, actor: String) {
        // A null name clears the photo and skips the pattern check.
        require(name == null || ImageStore.NAME.matches(name)) { "bad photo name" }
        q.setMenuItemImage(name, clock(), menuItemId)
        audit(actor, "ITEM_IMAGE", "menu_item", menuItemId, name ?: "removed")
    }

    /** Turn open pricing on or off for a menu item. */
    private fun setOpenPriceTx(menuItemId: Long, open: Boolean, actor: String) {
        q.setOpenPrice(if (open) 1 else 0, clock(), menuItemId)
        audit(actor, "MENU_OPEN_PRICE", "menu_item", menuItemId, "open=$open")
    }

    /** Record a cash entry; an expense needs a note. */
    private fun addCashEntryTx(type: CashEntryType, amountPaise: Long, note: String, actor: String) {
        // The amount is always positive, and the type gives its direction.
        require(amountPaise > 0) { "amount must be more than zero" }
        require(type != CashEntryType.EXPENSE || note.isNotBlank()) { "write what the expense was for" }
        q.insertCashEntry(clock(), type.name, amountPaise, note.trim(), actor)
        audit(actor, "CASH_${type.name}", "cash_entry", 0, "$amountPaise ${note.trim()}")
    }

    /**
     * Close the day: record the paid bill count and total, the expected cash and
     * the counted cash. A day can be closed only once.
     */
    private fun closeDayTx(date: LocalDate, countedCashPaise: Long?, note: String, actor: String) {
        // Checking before the insert keeps one day-end row per date.
        check(q.dayEndFor(date.toString()).executeAsOneOrNull() == null) { "day $date is already closed" }
        // Only paid bills count toward the totals; open and cancelled bills are left out.
        val bills = billsForDay(date).filter { it.status == "PAID" }
        q.insertDayEnd(
            date.toString(), clock(), actor,
            bills.size.toLong(), bills.sumOf { it.total_paise },
            cashSummary(date).expectedPaise,
            countedCashPaise, note.trim(),
        )
        audit(actor, "DAY_END", "day_end", 0, "$date counted=$countedCashPaise")
    }

    /** Correct or clear a customer's GST number. Validated to the GSTIN format. */
    private fun setCustomerGstinTx(customerId: Long, gstin: String, actor: String) {
        val g = gstin.trim().uppercase()
        // An empty value clears the number. Input is trimmed and uppercased first, so lowercase
        // letters are accepted.
        require(g.isEmpty() || GSTIN.matches(g)) { "GSTIN must be 15 characters like 27ABCDE1234F1Z5" }
        q.setCustomerGstin(g, clock(), customerId)
        audit(actor, "CUSTOMER_GSTIN", "customer", customerId, g)
    }

    /**
     * Cancel an order and reverse its stock consumption. The audit row keeps who
     * cancelled it and why.
     */
    private fun cancelBillTx(billId: Long, reason: String, actor: String) {
        require(reason.isNotBlank()) { "a reason is required" }
        val bill = q.billById(billId).executeAsOne()
        // Refusing a second cancel also stops the stock from being reversed twice.
        if (bill.status == "CANCELLED") error("bill already cancelled")
        val at = clock()
        q.markBillCancelled(at, reason, actor, billId)
        q.stockEntriesForBill(billId).executeAsList()
            .filter { it.type == "CONSUMPTION" }
            .forEach {
                // Each reversal negates one consumption row, so 250 milli consumed gives a -250
                // reversal and the net for the bill becomes zero.
                q.insertStockEntry(
                    it.inventory_item_id, at, "REVERSAL", -it.qty_milli,
                    billId, "cancel bill ${bill.bill_no}",
                )
            }
        audit(actor, "CANCEL", "bill", billId, "was=${bill.status} total=${bill.total_paise} reason=$reason")
    }

    /**
     * Collect part or all of what is still due on a settled order, by a mode other
     * than due.
     */
    private fun collectDueTx(billId: Long, mode: PaymentMode, amountPaise: Long, actor: String) {
        // Validation runs inside the transaction, so a failed check throws before any row is
        // written and nothing is committed.
        require(mode != PaymentMode.DUE) { "collect due by cash, UPI, card or other" }
        val bill = q.billById(billId).executeAsOne()
        if (bill.status != "PAID") error("only a settled order can have due")
        val due = payments(billId).filter { it.mode == "DUE" }.sumOf { it.amount_paise }
        // If nothing is due, this range is empty and every amount is rejected.
        require(amountPaise in 1..due) { "amount must be between 1 paisa and the due $due" }
        val at = clock()
        // One row in the paying mode, and a negative due row so the due sum drops.
        q.insertPayment(billId, mode.name, amountPaise, at)
        // The negative due row lowers the summed due. For example, due 500 and a collection of 200
        // leave due rows of +500 and -200, so 300 is still due.
        q.insertPayment(billId, "DUE", -amountPaise, at)
        // One audit row is written for the whole collection, keyed on the bill the payment was
        // taken at.
        audit(actor, "DUE_COLLECT", "bill", billId, "${mode.name}=$amountPaise left=${due - amountPaise}")
    }

    private fun saveCustomerTx(
        phone: String,
        name: String,
        locality: String,
        note: String,
        actor: String,
    ): Long {
        // The normalized phone is the stored key, and customerByPhone normalizes the same way, so
        // both paths match the same row.
        val digits = normalizePhone(phone)
        require(digits.length in 7..15) { "phone must have 7 to 15 digits" }
        val now = clock()
        // The lookup uses the normalized digits, so the same phone written in different formats
        // finds one customer.
        val existing = q.customerByPhone(digits).executeAsOneOrNull()
        return if (existing != null) {
            q.updateCustomer(name.trim(), note.trim(), locality.trim(), now, existing.id)
            audit(actor, "CUSTOMER_EDIT", "customer", existing.id, name.trim())
            existing.id
        } else {
            q.insertCustomer(digits, name.trim(), note.trim(), locality.trim(), now, now)
            // This must follow the insert directly, or it returns some other row's id.
            // This reads the id of the row just inserted, which is valid because it runs in the
            // same transaction.
            val id = q.lastInsertRowId().executeAsOne()
            audit(actor, "CUSTOMER_ADD", "customer", id, name.trim())
            id
        }
    }

    /** Set or overwrite one customer's price for a menu item. */
    private fun setCustomerPriceTx(customerId: Long, menuItemId: Long, pricePaise: Long, actor: String) {
        // A price of zero is allowed.
        require(pricePaise >= 0) { "price cannot be negative" }
        q.setCustomerPrice(customerId, menuItemId, pricePaise)
        audit(actor, "CUSTOMER_PRICE", "customer", customerId, "item=$menuItemId price=$pricePaise")
    }

    private fun removeCustomerPriceTx(customerId: Long, menuItemId: Long, actor: String) {
        q.removeCustomerPrice(customerId, menuItemId)
        audit(actor, "CUSTOMER_PRICE_REMOVE", "customer", customerId, "item=$menuItemId")
    }

    /**
     * Settle everything a customer owes, bill by bill. Returns the total collected.
     */
    private fun collectAllDueTx(customerId: Long, mode: PaymentMode, actor: String): Long {
        var total = 0L
        // The widest time range, so every settled bill the customer has is checked.
        q.customerBillsBetween(customerId, 0, Long.MAX_VALUE).executeAsList().filter { it.status == "PAID" }.forEach { bill ->
            val due = payments(bill.id).filter { it.mode == "DUE" }.sumOf { it.amount_paise }
            if (due > 0) {
                // The whole due of each bill is collected, so each bill with a positive due ends
                // at zero.
                collectDue(bill.id, mode, due, actor)
                total += due
            }
        }
        // When nothing is due, this returns 0 and writes no audit row.
        return total
    }

    fun importMenu(
        rows: List<ImportRow>,
        actor: String,
    ): ImportResult = db.transactionWithResult {
        var catsCreated = 0
        var itemsCreated = 0
        var itemsUpdated = 0
        var variants = 0
        // Existing categories are keyed by trimmed, lowercased name, so "Drinks " and "drinks"
        // match the same category.
        val cats = q.allCategories().executeAsList()
            .associateBy { it.name.trim().lowercase() }
            .toMutableMap()
        // New categories get sort orders after the highest existing one, starting at 1 when there
        // are none.
        var nextSort = (allCategories().maxOfOrNull { it.sort_order } ?: 0L) + 1
        // Rows with the same trimmed category and item name become one menu item; each extra row
        // in a group is usually a size.
        rows.groupBy { it.category.trim() to it.name.trim() }.forEach { (key, group) ->
            val (catName, itemName) = key
            val cat = cats[catName.lowercase()] ?: run {
                q.insertCategory(catName, nextSort++)
                // The new row is read back by its row id so the map holds the full category,
                // including its id.
                val id = q.lastInsertRowId().executeAsOne()
                cats[catName.lowercase()] =
                    q.allCategories().executeAsList().first { it.id == id }
                catsCreated++
                cats[catName.lowercase()]!!
            }
            val base = group.first()
            // Variant rows carry sizes; their minimum is the base price.
            // GST defaults to 5%.
            val sized = group.filter { it.variant != null }
            // Example: sizes at 25000 and 35000 paise give a base price of 25000.
            val basePrice = sized.minOfOrNull { it.pricePaise } ?: base.pricePaise
            val gst = base.gstBp ?: 500L
            // The online price only applies when the item isn't sized.
            val onlinePrice = if (sized.isEmpty()) base.onlinePricePaise else null
            // An existing item matches by category id and case-insensitive name.
            val existing = q.allMenuItems().executeAsList()
                .firstOrNull { it.category_id == cat.id && it.name.equals(itemName, ignoreCase = true) }
            // A code is only used if no other item holds it.
            val shortCode = base.shortCode
                ?.takeIf { code ->
                    q.allMenuItems().executeAsList().none {
                        // The item's own row is excluded, so re-importing an item with its current
                        // code keeps that code.
                        it.id != existing?.id && it.short_code.equals(code, ignoreCase = true)
                    }
                }
            val itemId = if (existing == null) {
                itemsCreated++
                addMenuItem(cat.id, itemName, basePrice, gst, false, base.foodType, shortCode, actor,
                    numCode = base.numCode, onlinePricePaise = onlinePrice)
            } else {
                itemsUpdated++
                updateMenuItem(
                    existing.copy(
                        short_code = shortCode ?: existing.short_code,
                        price_paise = basePrice, tax_rate_bp = gst,
                        food_type = base.foodType,
                        num_code = base.numCode ?: existing.num_code,
                        online_price_paise = onlinePrice ?: existing.online_price_paise,
                    ), actor,
                )
                existing.id
            }
            // Sized items get their variant options from the sheet; the item's
            // add-on groups are passed back unchanged. Unsized items keep
            // whatever options they had.
            if (sized.isNotEmpty()) {
                // Existing groups are rebuilt as inputs so saveOptions writes them back along with
                // the new sizes; each option keeps the stock its recipe had under its name.
                val stock = optionRecipes(itemId).groupBy({ it.option_kind to it.option_name }) {
                    StockUse(it.inventory_item_id, it.qty_milli)
                }
                val keepGroups = options(itemId).groups.map { g ->
                    AddonGroupInput(
                        g.group.name, g.group.min_select, g.group.max_select,
                        g.addons.map { OptionInput(it.name, it.price_paise, stock = stock[OptionKind.ADDON.name to it.name].orEmpty()) },
                    )
                }
                // A size listed twice becomes one option; distinctBy keeps the
                // first row's price.
                val sheetOptions = sized.map {
                    // Variant is never null here because of the filter above.
                    OptionInput(it.variant.orEmpty(), it.pricePaise, it.onlinePricePaise,
                        stock[OptionKind.SIZE.name to it.variant.orEmpty().trim()].orEmpty())
                }.distinctBy { it.name.lowercase() }
                saveOptions(itemId, sheetOptions, keepGroups, actor)
                // This counts sheet rows, before duplicates are merged.
                variants += sized.size
            }
        }
        // Entity id 0 because the entry covers the whole import; everything above commits or rolls
        // back as one transaction.
        audit(
            actor, "MENU_IMPORT", "menu_item", 0,
            "categories=$catsCreated created=$itemsCreated updated=$itemsUpdated sizes=$variants",
        )
        ImportResult(catsCreated, itemsCreated, itemsUpdated, variants)
    }

    fun setAllItemsGst(rateBp: Long, actor: String) = db.transaction {
        // Basis points: 500 is 5%, 10000 is 100%.
        require(rateBp in 0..10000) { "GST must be 0 to 100%" }
        val now = clock()
        // -1 is passed when there is no hidden menu item.
        q.setAllItemsGst(rateBp, now, hiddenMenuItemId() ?: -1)
        audit(actor, "MENU_GST_ALL", "menu_item", 0, "bp=$rateBp")
    }

    // ---- Customer details + tags ----

    fun saveCustomerDetails(d: CustomerDetails, customerId: Long, actor: String) = db.transaction {
        val email = d.email.trim()
        // An empty email is allowed. Otherwise it needs exactly one @, a dot after it, and no
        // whitespace.
        require(email.isEmpty() || EMAIL.matches(email)) { "email looks wrong: $email" }
        // Tags are stored comma-joined, so commas inside a tag become spaces. Example: "veg,
        // spicy" is stored as "veg  spicy".
        val tags = d.tags.map { it.trim().replace(",", " ") }
            .filter { it.isNotEmpty() }.distinct()
        q.updateCustomerDetails(
            email = email,
            birthDate = d.birthDate?.toString(),
            anniversary = d.anniversary?.toString(),
            noUpdates = d.noUpdates.toLong(),
            favorite = d.favorite.toLong(),
            tags = tags.joinToString(","),
            now = clock(),
            id = customerId,
        )
        audit(actor, "CUSTOMER_DETAILS", "customer", customerId, "favorite=${d.favorite} tags=${tags.size}")
    }

    /** Sets or clears (null) the bill's customer; recalculates the bill when
     *  repriceOpenBill reports a change. */
    fun setBillCustomer(
        billId: Long,
        customerId: Long?,
        actor: String,
    ) = db.transaction {
        q.setBillCustomer(customerId, billId)
        // The bill is repriced for the new customer before recalc, so totals use the new prices.
        if (repriceOpenBill(billId)) recalc(billId)
        audit(actor, "CUSTOMER_SET", "bill", billId, "customer=$customerId")
    }

    // ---- Item notes ----

    /** Notes are trimmed and capped at 200 characters; only lines not yet sent
     *  to the kitchen take one. */
    fun setItemNote(billItemId: Long, note: String, actor: String) = db.transaction {
        val item = q.billItemById(billItemId).executeAsOne()
        // Throws IllegalStateException once the line has a KOT.
        check(item.kot_id == null) { "item already sent to kitchen" }
        q.setItemNote(note.trim().take(200), billItemId)
        audit(actor, "ITEM_NOTE", "bill_item", billItemId, note.trim())
    }

    private fun addWaiterTransaction(name: String, phone: String, note: String, actor: String): Long = q.transactionWithResult {
        // A blank name throws here, and the transaction rolls back before any insert.
        require(name.isNotBlank()) { "waiter name is required" }
        // Only digits are kept from the phone, so "+1 (555) 010" is stored as "1555010".
        q.insertWaiter(name = name.trim(), phone = phone.filter { it.isDigit() }, note = note.trim().take(200))
        // This is read inside the same transaction right after the insert, so it is the new
        // waiter's id.
        val id = q.lastInsertRowId().executeAsOne()
        audit(actor, "WAITER_ADD", "waiter", id, name.trim()); id
    }

    private fun updateWaiterTransaction(id: Long, name: String, phone: String, active: Boolean, note: String, actor: String) = q.transaction {
        require(name.isNotBlank()) { "waiter name is required" }
        q.updateWaiter(
            name = name.trim(), phone = phone.filter { it.isDigit() },
            active = active.toLong(), note = note.trim().take(200), id = id,
        )
        audit(actor, "WAITER_EDIT", "waiter", id, "$name active=$active")
    }

    private fun setCoversTransaction(billId: Long, guests: Long, actor: String) = q.transaction {
        // Zero guests is allowed.
        require(guests in 0..999) { "guests must be 0 to 999" }
        q.setBillCovers(guests, billId)
        audit(actor, "COVERS", "bill", billId, "covers=$guests")
    }

    private fun setNoteTransaction(billId: Long, note: String, actor: String) = q.transaction {
        val trimmed = note.trim().take(200)
        q.setBillNote(trimmed, billId)
        audit(actor, "NOTE", "bill", billId, trimmed)
    }

    private fun setWaiterTransaction(billId: Long, waiterId: Long?, actor: String) = q.transaction {
        // A null waiterId clears the bill's waiter.
        q.setBillWaiter(waiterId, billId)
        audit(actor, "WAITER_SET", "bill", billId, "waiter=$waiterId")
    }

    /**
     * Receive money from a customer.
     * @param billIds the cashier may pass the bills for THIS visit first — those are
     *   settled first, the rest of the due follows oldest-first.
     * @param promiseDate an optional pay-by promise; only applied when money is still
     *   owed after this payment.
     */
    private fun receivePaymentTransaction(
        customerId: Long,
        mode: PaymentMode,
        amountPaise: Long,
        billIds: List<Long>,
        promiseDate: LocalDate?,
        promiseNote: String,
        note: String,
        actor: String,
    ): ReceiptResult = q.transactionWithResult {
        // A bad mode or amount throws before any write, and the transaction rolls back.
        require(mode in RECEIPT_MODES) { "receive by cash, UPI, card or other" }
        require(amountPaise > 0) { "amount must be more than zero" }
        // Picked bills first; the stable sort keeps the rest in their due order.
        val dueOrders = dueRows(customerId).sortedBy { it.order.id !in billIds }
        var remaining = amountPaise
        val allocations = mutableListOf<Triple<Long, Long, Long>>()   // orderId, billNo, paise
        for (row in dueOrders) {
            if (remaining <= 0) break
            // Each bill takes at most its own due. For example, 500 paise against dues of 300 and
            // 400 allocates 300, then 200.
            val take = minOf(remaining, row.duePaise)
            allocations += Triple(row.order.id, row.order.bill_no, take)
            remaining -= take
        }
        val now = clock()
        // Money left after every due is covered is kept as advance. For example, 1000 paise
        // against dues of 300 and 400 leaves 300 as advance.
        val advance = remaining
        q.insertReceipt(customerId, amountPaise, mode.name, advance, note.trim().take(200), now, actor)
        val receiptId = q.lastInsertRowId().executeAsOne()
        // Each allocation gets a tender credit and an equal DUE debit on its bill.
        allocations.forEach { (orderId, _, paise) ->
            q.insertPaymentForReceipt(orderId, mode.name, paise, now, receiptId)
            q.insertPaymentForReceipt(orderId, "DUE", -paise, now, receiptId)
        }
        // This is read inside the same transaction after the payment rows are inserted, so it
        // already includes this payment.
        val dueAfter = q.customerDue(customerId).executeAsOne()
        // A promise is cleared once nothing is owed; otherwise record what they promised.
        if (dueAfter <= 0) q.setPromise(null, "", now, customerId)
        else if (promiseDate != null) q.setPromise(
            promiseDate.toString(), promiseNote.trim().take(200), now, customerId,
        )
        audit(
            actor, "RECEIPT", "customer", customerId,
            "${mode.name}=$amountPaise orders=${allocations.joinToString { "#${it.second}:${it.third}" }} advance=$advance promise=$promiseDate",
        )
        ReceiptResult(receiptId, allocations.map { it.second to it.third }, advance, dueAfter)
    }

    private fun setPromiseTransaction(customerId: Long, date: LocalDate?, note: String, actor: String) = q.transaction {
        // A null date clears the promise date. The note is still stored.
        q.setPromise(date?.toString(), note.trim().take(200), clock(), customerId)
        audit(actor, "PROMISE", "customer", customerId, "date=$date $note")
    }

    /** Does this ISO date fall on today's month and day, ignoring the year? */
    private fun customerDaysHits(today: LocalDate, text: String?): Boolean =
        text?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?.let { it.month == today.month && it.dayOfMonth == today.dayOfMonth }
            ?: false

    private fun saveSelfOrdersTransaction(orders: List<SelfOrderIn>): Int = q.transactionWithResult {
        // The table ids are read once per batch, not once per order.
        val availableTables = q.allTables().executeAsList().map { it.id }.toSet()
        var saved = 0
        for (order in orders) {
            // A remote id that is already stored is skipped, so resending a batch adds no
            // duplicates. The returned count covers only new orders.
            // Orders are skipped by remoteId, so resending a batch adds nothing twice. The whole
            // batch shares one transaction, so an exception rolls back every order in it.
            if (q.selfOrderById(order.remoteId).executeAsOneOrNull() != null) continue
            // a table that no longer exists is dropped, leaving the order free-standing
            q.insertSelfOrder(
                order.remoteId, order.tableId?.takeIf { it in availableTables }, order.tableName,
                order.customerName.take(80), order.phone.take(15), order.carNumber.take(20), order.carColour.take(30),
                order.spot.take(120), order.note.take(200), order.totalPaise, order.createdAt,
            )
            // Add-on ids are stored as one comma-joined string.
            // Addon ids are stored as one comma-joined string. Readers split on ',' and drop parts
            // that aren't numbers, so an empty list round-trips as no addons.
            order.lines.forEach { l ->
                q.insertSelfOrderLine(
                    order.remoteId, l.menuItemId, l.variantId, l.addonIds.joinToString(","),
                    l.qty, l.name, l.unitPaise,
                )
            }
            saved++
        }
        saved
    }

    // ──────────────── Self-orders ────────────────
    fun openSelfOrders(): List<SelfOrderCard> = q.transactionWithResult {
        // Each order's lines are read in the same read transaction as the order list.
        q.openSelfOrders().executeAsList().map { o ->
            SelfOrderCard(
                id = o.remote_id,
                shortId = o.remote_id.take(6).uppercase(),
                name = o.customer_name,
                phone = o.phone,
                spot = hallLabel(o.spot),
                areaLabel = o.car_number.ifEmpty { o.spot },
                placedAt = o.created_at,
                lines = q.selfOrderLines(o.remote_id).executeAsList().map { SelfOrderLineDraft(it.menu_item_id, it.name, it.qty, if (selfLineUsable(it)) null else "No longer available") },
            )
        }
    }

    /**
     * Accept one self-order: build the cart from whichever of its lines are still usable
     * at today's menu and prices.
     *
     * Fails unless the order is still NEW, so a second accept of the same order throws instead of
     * adding its items twice.
     */
    fun acceptSelfOrder(remoteId: String, actor: String): AcceptedSelfOrder = q.transactionWithResult {
        val o = q.selfOrderById(remoteId).executeAsOneOrNull() ?: throw IllegalArgumentException("order $remoteId not found")
        require(o.status == "NEW") { "order already ${o.status.lowercase()}" }
        // Lines that fail selfLineUsable are left off the bill and their names are returned to the
        // caller.
        val (usable, skipped) = q.selfOrderLines(remoteId).executeAsList().partition { selfLineUsable(it) }
        require(usable.isNotEmpty()) { "none of these items are on the menu any more" }
        // A table order joins that table's open bill if there is one, else opens a dine-in bill.
        // An order without a table always gets a new takeaway bill.
        val billId = o.table_id?.let { tid ->
            q.openBillForTable(tid).executeAsOneOrNull()?.id ?: createBill(OrderType.DINE_IN, tid, actor)
        } ?: createBill(OrderType.TAKEAWAY, null, actor)
        usable.forEach { line ->
            addItem(billId, line.menu_item_id, line.qty, line.variant_id, line.addon_ids.split(',').mapNotNull { it.toLongOrNull() })
        }
        val phone = normalizePhone(o.phone)
        // The customer is linked only for a full 10-digit number and never replaces a customer
        // already on the bill.
        if (phone.length == 10 && bill(billId)?.customer_id == null) {
            val cid = q.customerByPhone(phone).executeAsOneOrNull()?.id ?: run {
                q.insertCustomer(phone, o.customer_name.trim(), "", "", clock(), clock())
                q.lastInsertRowId().executeAsOne()
            }
            setBillCustomer(billId, cid, actor)
        }
        // For example, car "KA01", colour "red" and spot "OUTSIDE" give "KA01 · red · OUTSIDE".
        // Blank parts are dropped.
        val place = listOf(o.car_number, o.car_colour, o.spot).filter { it.isNotBlank() }.joinToString(" \u00B7 ")
        val noteLine = o.note.trim().takeIf { it.isNotEmpty() }?.let { "${o.customer_name}: $it" }.orEmpty()
        val guestNote = listOf(place, noteLine).filter { it.isNotBlank() }.joinToString(GUEST_SEP)
        if (guestNote.isNotEmpty()) {
            val cur = bill(billId)?.note.orEmpty()
            // The guest note is appended after any existing bill note, so earlier notes are kept.
            setNote(billId, listOf(cur, guestNote).filter { it.isNotBlank() }.joinToString(GUEST_SEP), actor)
        }
        q.handleSelfOrder("ACCEPTED", "", billId, clock(), actor, remoteId)
        audit(actor, "QR_ACCEPT", "bill", billId, "qr=$remoteId lines=${usable.size} skipped=${skipped.size}")
        AcceptedSelfOrder(billId, skipped.map { it.name })
    }

    /** Reject a self-order. The reason goes to the audit log. */
    fun rejectSelfOrder(remoteId: String, reason: String, actor: String) = q.transaction {
        val o = q.selfOrderById(remoteId).executeAsOneOrNull() ?: throw IllegalArgumentException("order $remoteId not found")
        require(o.status == "NEW") { "order already ${o.status.lowercase()}" }
        // The stored reason is capped at 160 characters; the audit entry keeps the full trimmed
        // text.
        q.handleSelfOrder("REJECTED", reason.trim().take(160), null, clock(), actor, remoteId)
        audit(actor, "QR_REJECT", "self_order", 0, "qr=$remoteId reason=${reason.trim()}")
    }

    // Stock
    fun addInventoryItem(
        name: String,
        unit: String,
        lowStockMilli: Long,
        actor: String,
        packName: String = "",
        packSizeMilli: Long = 0,
    ): Long = q.transactionWithResult {
        q.insertInventoryItem(name, unit, lowStockMilli)
        // The new row id is read inside the same transaction as the insert.
        // This reads the id of the row inserted just above, so it must stay directly after that
        // insert.
        q.lastInsertRowId().executeAsOne().also { id ->
            if (packSizeMilli > 0 && packName.isNotBlank()) q.setInventoryPack(packName.trim(), packSizeMilli, id)
            audit(actor, "INVENTORY_ADD", "inventory_item", id, "$name $unit")
        }
    }

    /** Set or change the pack a stock item arrives in; name and size change together.
     *  A blank name removes the pack. */
    fun setInventoryPack(inventoryItemId: Long, packName: String, packSizeMilli: Long, actor: String) = q.transaction {
        require(packSizeMilli >= 0) { "pack size cannot be negative" }
        // A blank name or a zero size clears both pack fields together.
        val clearing = packName.isBlank() || packSizeMilli == 0L
        q.setInventoryPack(if (clearing) "" else packName.trim(), if (clearing) 0L else packSizeMilli, inventoryItemId)
        audit(actor, "INVENTORY_PACK", "inventory_item", inventoryItemId, "$packName=$packSizeMilli")
    }

    /** Set the per-item usage of an inventory item in one transaction. */
    fun setUsedIn(inventoryItemId: Long, perItem: Map<Long, Long>, actor: String) = q.transaction {
        val current = usedIn(inventoryItemId)
        // Only items missing from perItem are deleted. Keys with non-positive quantities are
        // neither deleted nor inserted.
        current.keys.filterNot { it in perItem.keys }.forEach { q.deleteRecipeLine(it, inventoryItemId) }
        perItem.filterValues { it > 0L }.forEach { (menuItemId, qty) -> q.insertRecipeLine(menuItemId, inventoryItemId, qty) }
        audit(actor, "RECIPE_USED_IN", "inventory_item", inventoryItemId, perItem.entries.joinToString { "${it.key}=${it.value}" })
    }

    /** Turn a menu item's stock tracking on or off in one transaction. */
    fun setTrackStock(menuItemId: Long, on: Boolean, actor: String) = q.transaction {
        val item = q.menuItemById(menuItemId).executeAsOne()
        if (on) {
            // Reuses stock with the same name, ignoring case, or creates a "pcs" item with a zero
            // low-stock level.
            val existing = allInventoryItems().firstOrNull { it.name.equals(item.name.trim(), ignoreCase = true) }
            val stock = existing?.id ?: addInventoryItem(item.name.trim(), "pcs", 0L, actor)
            // One piece per sale, in milli-units
            q.insertRecipeLine(menuItemId, stock, 1000L)
        } else trackedStockFor(menuItemId)?.let { stock -> q.deleteRecipeLine(menuItemId, stock.id) }
        audit(actor, "TRACK_STOCK", "menu_item", menuItemId, "on=$on")
    }

    /** Map a menu item to an inventory item at qty_milli (1000‰ = one unit per sale). */
    fun setRecipe(menuItemId: Long, inventoryItemId: Long, qtyMilli: Long, actor: String = SYSTEM) = q.transaction {
        q.insertRecipeLine(menuItemId, inventoryItemId, qtyMilli)
        audit(actor, "RECIPE_SET", "menu_item", menuItemId, "inventory=$inventoryItemId qty=$qtyMilli")
    }

    // Stock entry and its audit record in one transaction
    fun recordStock(inventoryItemId: Long, at: Long, type: StockEntryType, qtyMilli: Long, note: String?, actor: String) = q.transaction {
        q.insertStockEntry(inventoryItemId, at, type.name, qtyMilli, null, note = note)
        audit(actor, "STOCK_${type.name}", "inventory_item", inventoryItemId, "qty=$qtyMilli ${note ?: ""}")
    }

    private fun stockForDayOf(byType: Map<String, Long>, t: StockEntryType): Long = byType[t.name] ?: 0L

    fun saveOutletProfile(p: OutletProfile, actor: String) = q.transaction {
        putSetting("outlet.name", p.name.trim())
        putSetting("outlet.address", p.address.trim())
        putSetting("outlet.phone", p.phone.trim())
        putSetting("outlet.gstin", p.gstin.trim().uppercase())
        putSetting("outlet.fssai", p.fssai.trim())
        putSetting("bill.footer", p.billFooter.trim())
        putSetting("bill.brand", if (p.showBrand) "1" else "0")
        audit(actor, "OUTLET_PROFILE", "setting", 0, p.name)
    }

    private fun updateCategoryTransaction(name: String, sortOrder: Long, id: Long, actor: String, active: Boolean) {
        require(name.isNotBlank()) { "category name is required" }
        // Runs before the update so other categories move out of this sort slot. selfId keeps this
        // category from shifting itself.
        makeRoomForSort(sortOrder, selfId = id, actor)
        q.updateCategory(name.trim(), sortOrder, active.toLong(), id)
        audit(actor, "CATEGORY_EDIT", "category", id, "$name active=$active")
    }

    fun updateCategory(id: Long, name: String, sortOrder: Long, active: Boolean, actor: String) =
        // The Tx helper takes its arguments in a different order than this method. Keep the
        // positions in step when either signature changes.
        q.transaction { updateCategoryTransaction(name, sortOrder, id, actor, active) }

    private fun updateMenuItemTransaction(item: Menu_item, actor: String) {
        require(item.name.isNotBlank()) { "item name is required" }
        require(item.price_paise >= 0 && item.tax_rate_bp >= 0) { "price and tax cannot be negative" }
        // A null online price is allowed.
        require((item.online_price_paise ?: 0L) >= 0) { "online price cannot be negative" }
        // Read before the update so the audit shows old and new prices. A missing id throws here
        // and the transaction rolls back.
        val before = q.menuItemById(item.id).executeAsOne()
        // Blank codes are stored as null, and codes are trimmed before the uniqueness check so it
        // tests the value actually saved.
        val short = item.short_code?.trim()?.takeIf(String::isNotBlank)
        val num = item.num_code?.trim()?.takeIf(String::isNotBlank)
        requireCodesFree(short, num, item.id)
        q.updateMenuItem(
            item.category_id, item.name.trim(), short, item.price_paise,
            item.tax_rate_bp, item.price_includes_tax, item.food_type, item.active,
            clock(), item.is_favorite, num, item.online_price_paise, item.id,
        )
        audit(
            actor, "MENU_EDIT", "menu_item", item.id,
            "price ${before.price_paise}->${item.price_paise} online ${before.online_price_paise}->${item.online_price_paise} active=${item.active}",
        )
    }

    fun updateMenuItem(item: Menu_item, actor: String) =
        q.transaction { updateMenuItemTransaction(item, actor) }

    private fun updateTableTransaction(name: String, active: Boolean, id: Long, area: String?, actor: String) {
        require(name.isNotBlank()) { "table name is required" }
        q.updateTable(name.trim(), active.toLong(), id)
        // A null area leaves the table's current area unchanged.
        if (area != null) q.setTableArea(area.trim(), id)
        audit(actor, "TABLE_EDIT", "dining_table", id, "$name active=$active")
    }

    fun updateTable(id: Long, name: String, active: Boolean, actor: String, area: String? = null) =
        // Here too the argument order differs from this method's parameters.
        q.transaction { updateTableTransaction(name, active, id, area, actor) }

    private fun updateInventoryItemTransaction(
        name: String, unit: String, lowMilli: Long, active: Boolean, id: Long, actor: String,
    ) {
        require(name.isNotBlank() && unit.isNotBlank()) { "name and unit are required" }
        q.updateInventoryItem(name.trim(), unit.trim(), lowMilli, active.toLong(), id)
        audit(actor, "INVENTORY_EDIT", "inventory_item", id, "$name low=$lowMilli active=$active")
    }

    // Same here: the argument order differs from this method's parameters.
    fun updateInventoryItem(
        id: Long, name: String, unit: String, lowStockMilli: Long, active: Boolean, actor: String,
    ) = q.transaction { updateInventoryItemTransaction(name, unit, lowStockMilli, active, id, actor) }

    private fun removeRecipeLineTransaction(menuItemId: Long, inventoryItemId: Long, actor: String) {
        q.deleteRecipeLine(menuItemId, inventoryItemId)
        audit(actor, "RECIPE_REMOVE", "menu_item", menuItemId, "inventory=$inventoryItemId")
    }

    fun removeRecipeLine(menuItemId: Long, inventoryItemId: Long, actor: String = SYSTEM) =
        q.transaction { removeRecipeLineTransaction(menuItemId, inventoryItemId, actor) }

    private fun addUserTransaction(name: String, pin: String, role: Role, actor: String): Long {
        require(name.isNotBlank()) { "name is required" }
        requireValidPin(pin)
        q.insertUser(name.trim(), role.name, hashPin(pin))
        // Read inside the same transaction, so it returns this insert's row id.
        val id = q.lastInsertRowId().executeAsOne()
        audit(actor, "USER_ADD", "app_user", id, "$name ${role.name}")
        return id
    }

    /** Create a user; returns the new user id. */
    fun addUser(name: String, pin: String, role: Role, actor: String): Long =
        q.transactionWithResult { addUserTransaction(name, pin, role, actor) }

    private fun updateUserTransaction(name: String, role: Role, active: Boolean, id: Long, actor: String) {
        require(name.isNotBlank()) { "name is required" }
        // At least one active owner must remain after this edit.
        val remainingOwners = q.activeUsers().executeAsList()
            .count { it.role == Role.OWNER.name && it.id != id }
        // Passes if another active owner remains, or if this user stays an active owner. Demoting
        // or deactivating the last owner is rejected.
        require(remainingOwners > 0 || (role == Role.OWNER && active)) { "at least one active owner is required" }
        q.updateUser(name.trim(), role.name, active.toLong(), id)
        audit(actor, "USER_EDIT", "app_user", id, "$name ${role.name} active=$active")
    }

    fun updateUser(id: Long, name: String, role: Role, active: Boolean, actor: String) =
        q.transaction { updateUserTransaction(name, role, active, id, actor) }

    private fun changePinTransaction(id: Long, newPin: String, actor: String) {
        requireValidPin(newPin)
        q.updateUserPin(hashPin(newPin), id)
        audit(actor, "USER_PIN", "app_user", id, null)
    }

    /** Replaces a user's PIN with a salted hash of the new one. */
    fun changePin(id: Long, newPin: String, actor: String) =
        q.transaction { changePinTransaction(id, newPin, actor) }

}

// True when the stored date falls on today's month and day.
private fun customerDayHits(today: LocalDate, text: String?): Boolean {
    val date = text?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return false
    // A 29 February date matches only in leap years.
    return date.monthValue == today.monthValue && date.dayOfMonth == today.dayOfMonth
}

/** GST-rate suggestion from a category name and price: drinks → 40%,
 *  combos and items above ₹1,000 → 18%, else 5%. */
fun suggestedGstBp(category: String, pricePaise: Long): Long {
    val c = category.trim().lowercase()
    // Drinks are checked first, so "combo drinks" gets 4000 bp, not 1800.
    if ("drink" in c || "bever" in c || "juice" in c) return 4000
    if ("combo" in c || "crunchy" in c || "think" in c) return 1800
    // 100000 paise is ₹1,000. An item at exactly ₹1,000 gets 5%.
    return if (pricePaise > 100000) 1800 else 500
}

data class BillItemInput(
    val name: String,
    val priceBasis: GstMode,
    val unitPricePaise: Long,
    val qty: Long = 1,
    val menuItemId: Long? = null,
    val modifiers: List<Menu_addon> = emptyList(),
)

data class AppliedDiscount(
    val type: String,
    val value: Long,
    val customerId: Long? = null,
)

data class BillView(
    val bill: Bill,
    val items: List<Bill_item>,
    val payments: List<Payment>,
    val taxes: List<LineTax>,
    val amountPaise: Long,
)

data class TableInfo(
    val id: Long,
    val branchId: Long,
    val name: String,
    val capacity: Long?,
    val active: Boolean,
)

data class MenuItemInfo(
    val id: Long,
    val branchId: Long,
    val categoryId: Long,
    val name: String,
    val shortCode: String?,
    val numCode: String?,
    val pricePaise: Long,
    val onlinePricePaise: Long?,
    val gstBp: Long,
    val priceInclusive: Boolean,
    val foodType: String?,
    val active: Boolean,
)

data class SalesDayPoint(val day: LocalDate, val totalPaise: Long)

data class SalesFigures(
    val todayPaise: Long,
    val monthPaise: Long,
    /** Day total for the last 7 days, oldest first. */
    val weekDaily: List<SalesDayPoint> = emptyList(),
    /** Month total for the last 6 months, oldest first, current month included. */
    val monthlyTotalsPaise: List<Long> = emptyList(),
)

data class VoidedBillRow(
    val id: Long,
    val billNo: Long,
    val totalPaise: Long,
    val note: String?,
    val voidedAt: Long?,
    val actor: String?,
)

/**
 * Separates the existing bill note, the place and the guest's note.
 */
internal const val GUEST_SEP = " | "
