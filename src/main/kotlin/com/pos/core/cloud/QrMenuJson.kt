package com.pos.core.cloud

import com.pos.core.data.PosRepository
import com.pos.core.sync.SyncClient

private const val QR_TAX_NOTE = "Taxes as applicable on the final bill."

/**
 * The menu + tables a self-order kiosk renders/places against, as a JSON string. Built from the
 * local repository (prices in paise).
 */
fun qrMenuJson(repo: PosRepository, enabled: Boolean): String {
    val menu = repo.selfOrderMenu()
    // Text fields go through quoteJson, so quotes and backslashes stay valid JSON. Ids and paise
    // prices are written as bare numbers.
    val cats = menu.categories.joinToString(",", "[", "]") { "{\"id\":${it.id},\"name\":${quoteJson(it.name)}}" }
    val items = menu.items.joinToString(",", "[", "]") { (m, opts) ->
        val vs = opts.variants.joinToString(",", "[", "]") { v ->
            "{\"id\":${v.id},\"name\":${quoteJson(v.name)},\"pricePaise\":${v.price_paise}}"
        }
        // Groups with no add-ons are left out, so the output never holds an empty choice group.
        val gs = opts.groups.filter { it.addons.isNotEmpty() }.joinToString(",", "[", "]") { g ->
            val adds = g.addons.joinToString(",", "[", "]") { a ->
                "{\"id\":${a.id},\"name\":${quoteJson(a.name)},\"pricePaise\":${a.price_paise}}"
            }
            "{\"id\":${g.group.id},\"name\":${quoteJson(g.group.name)}," +
                "\"min\":${g.group.min_select},\"max\":${g.group.max_select},\"addons\":$adds}"
        }
        "{\"id\":${m.id},\"categoryId\":${m.category_id},\"name\":${quoteJson(m.name)}," +
            "\"foodType\":${quoteJson(m.food_type)},\"pricePaise\":${m.price_paise}," +
            "\"image\":${quoteJson(m.image ?: "")},\"variants\":$vs,\"groups\":$gs}"
    }
    val tables = menu.tables.joinToString(",", "[", "]") {
        "{\"id\":${it.id},\"name\":${quoteJson(it.name)},\"area\":${quoteJson(it.area)}}"
    }
    // taxNote is display-only; empty when taxes are not added on top.
    val taxNote = if (menu.taxesExtra) QR_TAX_NOTE else ""
    // The full menu and tables are built and sent whatever the value of enabled.
    return "{\"enabled\":$enabled,\"taxNote\":${quoteJson(taxNote)},\"categories\":$cats," +
        "\"items\":$items,\"tables\":$tables}"
}

// Quotes and escapes a value as a JSON string literal.
private fun quoteJson(v: String): String = SyncClient.jsonString(v)
