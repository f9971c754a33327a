/*
 * Turns a table of text cells into a SalesImportPreview. preview picks the header row and its
 * name, quantity and optional variant columns, then checks each later row's quantity. match
 * resolves each row against the menu, using variantId and the variantsOf callback for variant ids.
 * Matched quantities are summed per item and variant pair, unmatched ones per label, and rows with
 * bad quantities are listed with their file line.
 */
package com.pos.core.data

import com.pos.core.db.Menu_item

/**
 * Sales report import: reads a daily/period sales table and turns it into a
 * [SalesImportPreview].
 *
 * Column detection is a synonym table (Name/Item, Quantity/SoldQty/QTY,
 * optional Variation/Size/Variant) over keys normalised to letters and digits.
 * A header that matches none of them is reported as missing columns.
 */
object SalesImport {

    private val NAME = listOf("itemname", "item", "name", "product", "productname", "dishname", "menuitem")
    private val QTY = listOf("quantity", "qty", "soldqty", "qtysold", "quantitysold", "totalqty", "totalquantity", "noofitems", "itemqty", "count")
    private val VARIANT = listOf("variation", "variant", "size", "variationname", "portion")
    /** Footer-ish rows we must not parse as items. */
    private val TOTAL_ROWS = setOf("total", "grandtotal", "subtotal")

    /**
     * Normalises headers and names so spelling variants compare equal: "Qty Sold" and "qty-sold"
     * both become "qtysold".
     */
    private fun key(h: String) = h.lowercase().filter { it.isLetterOrDigit() }

    fun preview(
        table: List<List<String>>,
        menu: List<Menu_item>,
        variantsOf: (menuItemId: Long) -> List<Pair<Long, String>>,
    ): SalesImportPreview {
        // The header is the first row with both a name synonym and a quantity synonym, so title or
        // blank rows above it are passed over.
        val headerIndex = table.indexOfFirst { row ->
            val r = row.map(::key)
            r.any { it in NAME } && r.any { it in QTY }
        }
        if (headerIndex < 0) {
            return SalesImportPreview(
                lines = emptyList(),
                unmatched = emptyList(),
                skipped = emptyList(),
                missingColumns = listOf("item name", "quantity"),
            )
        }
        val header = table[headerIndex].map(::key)
        val nameCol = header.indexOfFirst { it in NAME }
        val qtyCol = header.indexOfFirst { it in QTY }
        // This is -1 when there is no variant column, and every row then gets an empty variant.
        val variantCol = header.indexOfFirst { it in VARIANT }

        // menu index by normalised name
        val byName: Map<String, Menu_item> = menu.associateBy { key(it.name) }

        // Keyed by menu item id and variant id (null for the base item); LinkedHashMap keeps lines
        // in first-seen order.
        val sold = LinkedHashMap<Pair<Long, Long?>, SoldLine>()
        val unmatched = LinkedHashMap<String, Long>() // label -> qty
        val skipped = mutableListOf<Pair<Int, String>>()

        table.drop(headerIndex + 1).forEachIndexed { idx, cells ->
            val line = headerIndex + idx + 2
            if (cells.all { it.isBlank() }) return@forEachIndexed
            val name = cells.getOrNull(nameCol)?.trim().orEmpty()
            val variant = if (variantCol >= 0) cells.getOrNull(variantCol)?.trim().orEmpty() else ""
            // Rows with no name, or labelled Total, Grand Total or Subtotal, are dropped without
            // being reported.
            if (name.isBlank() || key(name) in TOTAL_ROWS) return@forEachIndexed
            // Thousands separators are removed, so "1,200" parses as 1200.
            val qtyText = cells.getOrNull(qtyCol)?.trim().orEmpty().replace(",", "")
            val qty = qtyText.toBigDecimalOrNull()
            if (qty == null) {
                skipped += line to "quantity \"$qtyText\" is not a number"
                return@forEachIndexed
            }
            if (qty.signum() <= 0) return@forEachIndexed // zero or negative rows are ignored
            // Whole values written as decimals pass: "3.00" strips to scale 0, while "2.5" keeps
            // scale 1 and is skipped.
            if (qty.stripTrailingZeros().scale() > 0) {
                skipped += line to "quantity $qtyText is not a whole number"
                return@forEachIndexed
            }
            val label = listOf(name, variant).filter { it.isNotBlank() }.joinToString(" ")
            val match = match(byName, menu, variantsOf, name, variant)
            if (match == null) {
                unmatched[label] = (unmatched[label] ?: 0L) + qty.toLong()
                return@forEachIndexed
            }
            val key = match.first.id to match.second
            val old = sold[key]
            // Repeated rows for one item and variant add up, and the label of the first such row
            // is kept as the line name.
            sold[key] = SoldLine(match.first.id, match.second, (old?.qty ?: 0L) + qty.toLong(), old?.name ?: label)
        }
        return SalesImportPreview(
            lines = sold.values.toList(),
            unmatched = unmatched.toList(),
            skipped = skipped,
            missingColumns = emptyList(),
        )
    }

    /**
     * Returns the id of the item's first variant whose normalised name equals the given variant,
     * or null.
     */
    private fun variantId(
        variantsOf: (menuItemId: Long) -> List<Pair<Long, String>>,
        item: Menu_item,
        variant: String,
    ): Long? = variantsOf(item.id).firstOrNull { key(it.second) == key(variant) }?.first

    /** Exact item (+ variant column) first; then the name=base+variant
     *  encoding ("Chicken Pizza 7\""), longest menu names tried first. */
    private fun match(
        byName: Map<String, Menu_item>,
        menu: List<Menu_item>,
        variantsOf: (menuItemId: Long) -> List<Pair<Long, String>>,
        name: String,
        variant: String,
    ): Pair<Menu_item, Long?>? {
        // An exact name whose variant is not one of the item's variants falls through to the
        // encoded-name search.
        byName[key(name)]?.let { item ->
            if (variant.isBlank()) return item to null
            val vid = variantId(variantsOf, item, variant)
            if (vid != null) return item to vid
        }
        val full = key(name + variant) // encoded name collapses the space
        // Longest names come first, so "Pizza Deluxe Large" tries "pizzadeluxe" before "pizza".
        for (item in menu.sortedByDescending { it.name.length }) {
            val base = key(item.name)
            // A remainder must exist, so a name equal to a menu name alone never matches in this
            // loop.
            if (base.isEmpty() || !full.startsWith(base) || full.length <= base.length) continue
            val rest = full.removePrefix(base)
            // The remainder must equal a whole variant key: "chickenpizza7" minus "chickenpizza"
            // leaves "7".
            variantsOf(item.id).firstOrNull { key(it.second) == rest }
                ?.let { return item to it.first }
        }
        return null
    }
}
