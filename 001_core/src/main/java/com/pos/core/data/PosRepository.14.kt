package com.pos.core.data

import com.pos.core.db.Addon_group
import com.pos.core.db.Bill
import com.pos.core.db.Bill_item
import com.pos.core.db.Menu_addon
import com.pos.core.db.Payment
import com.pos.core.db.PosDatabase
import java.time.LocalDate

class PosRepository internal constructor(
    private val db: PosDatabase,
    private val clock: () -> Long,
) {
    private val q = db.posQueries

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
        var nextSort = (cats.values.maxOfOrNull { it.sort_order } ?: 0L) + 1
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
                        price_paise = basePrice, gst_bp = gst,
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
                // the new sizes.
                val keepGroups = options(itemId).groups.map { g ->
                    AddonGroupInput(
                        g.group.name, g.group.min_select, g.group.max_select,
                        g.addons.map { OptionInput(it.name, it.price_paise) },
                    )
                }
                // A size listed twice becomes one option; distinctBy keeps the
                // first row's price.
                val sheetOptions = sized.map {
                    // Variant is never null here because of the filter above.
                    OptionInput(it.variant.orEmpty(), it.pricePaise, it.onlinePricePaise)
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
        q.setAllItemsGst(rateBp, now, getHiddenMenuItem() ?: -1)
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

    /** Marks a KOT ready with the current time. */
    fun markKotReady(kotId: Long, actor: String) = db.transaction {
        q.markKotReady(clock(), kotId)
        audit(actor, "KOT_READY", "kot", kotId, null)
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

    private companion object {
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    }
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
    val priceBasis: PriceBasis,
    val unitPricePaise: Long,
    val qty: Long = 1,
    val menuItemId: Long? = null,
    val modifiers: List<Modifier> = emptyList(),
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
    val taxes: List<BillTaxLine>,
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

data class ImportRow(
    val category: String,
    val name: String,
    val pricePaise: Long,
    val foodType: String?,
    val shortCode: String?,
    val variant: String?,
    val gstBp: Long?,
    val numCode: String? = null,
    val onlinePricePaise: Long? = null,
)

data class OptionInput(
    val name: String,
    /** Price in paise for this add-on or variant. */
    val deltaPaise: Long,
    /** Online price, when one is given. */
    val onlineDeltaPaise: Long? = null,
)

data class AddonGroupInput(
    val name: String,
    val minSelect: Long,
    val maxSelect: Long,
    val options: List<OptionInput>,
)

data class AddonGroup(
    val group: Addon_group,
    val addons: List<Menu_addon>,
)

data class MenuOptions(
    val variants: List<Menu_addon>,
    val groups: List<AddonGroup>,
)

data class ImportResult(
    val categoriesCreated: Int,
    val itemsCreated: Int,
    val itemsUpdated: Int,
    val variantsAdded: Int,
)

data class CustomerDetails(
    val email: String,
    val birthDate: LocalDate?,
    val anniversary: LocalDate?,
    val noUpdates: Boolean,
    val favorite: Boolean,
    val tags: List<String>,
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
