package com.pos.core.data

import app.cash.sqldelight.TransactionWithoutReturn
import com.pos.core.db.PosQueries

class PosRepository(
    private val clock: () -> Long,
    private val q: PosQueries,
) {

    /**
     * Add one item line. Open-price items take the entered price plus their add-ons; other
     * items are priced from the menu. Selecting an existing variant/add-on combination
     * increments the matching unsent line instead of creating duplicates.
     */
    fun addItem(
        billId: Long,
        menuItemId: Long,
        qty: Long,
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
                    SelectionProblem.UNDER -> require(false) { "choose at least ${g.group.min_select} from ${g.group.name}" }
                    SelectionProblem.OVER -> require(false) { "choose at most ${g.group.max_select} from ${g.group.name}" }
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
        taxRateBp: Long,
        actor: String,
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
            val group = q.lastInsertRowId().executeAsOne()
            g.addons.forEachIndexed { ai, a ->
                q.insertAddon(menuItemId, group, a.name.trim(), a.pricePaise, ai.toLong())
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

}
