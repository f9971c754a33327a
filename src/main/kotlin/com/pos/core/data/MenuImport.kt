package com.pos.core.data

import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Collections
import java.util.zip.ZipFile

/**
 * Imports a restaurant's menu from the sheet they already have — CSV or .xlsx —
 * mapping their column names onto the catalogue automatically.
 *
 * The columns are recognised from a list of the names sheets commonly use, so
 * the operator does not have to rename them first.
 *
 * The .xlsx format is parsed directly, without a spreadsheet library.
 */
object MenuImport {

    /**
     * Column-name synonyms seen in restaurant sheets, seller exports and
     * aggregator menus. Matching is on normalised text — lower-cased,
     * punctuation stripped — so "Item Name", "item-name" and "ITEMNAME"
     * all hit. New sheet = add a synonym here, never touch the code.
     *
     * PRICE is the walk-in/primary price (Dine-in column when a sheet has two).
     * ONLINE_PRICE is the aggregator/delivery price (Swiggy/Zomato).
     */
    private val HEADERS: Map<ImportField, List<String>> = mapOf(
        ImportField.NAME to listOf(
            "itemname", "item", "name", "product", "productname", "dishname",
            "menuitem", "itemtitle",
        ),
        ImportField.CATEGORY to listOf(
            "category", "categoryname", "group", "menucategory", "itemcategory",
            "parentcategory", "section",
        ),
        ImportField.ONLINE_PRICE to listOf(
            "onlineprice", "swiggyprice", "zomatoprice", "onlinerate",
            "aggregatorprice", "deliveryprice", "onlinesellingprice",
        ),
        ImportField.PRICE to listOf(
            "price", "rate", "mrp", "itemprice", "baseprice", "sellingprice",
            "dineinprice", "amount", "variationprice",
        ),
        ImportField.SHORT_CODE to listOf("shortcode", "code", "itemcode", "shortname", "alias"),
        ImportField.NUM_CODE to listOf(
            "numericcode", "numbercode", "shortcode2", "numcode", "itemno", "itemnumber",
        ),
        ImportField.FOOD_TYPE to listOf("vegnonveg", "foodtype", "type", "itemattribute", "attribute", "dietary", "vegtype", "itemtype"),
        ImportField.GST to listOf("gst", "tax", "taxrate", "gstrate", "gstpercent", "taxpercent", "gstslab"),
        ImportField.VARIANT to listOf("variation", "variant", "size", "variationname", "portion"),
    )

    private fun key(h: String): String = h.lowercase().filter { it.isLetterOrDigit() }

    const val DEFAULT_CATEGORY = "Imported"

    /**
     * Reads a file into a grid: a name ending in ".xlsx" is read as a
     * spreadsheet, anything else as UTF-8 CSV text.
     */
    fun readTable(file: File): List<List<String>> {
        // Lower-casing lets ".XLSX" match as well.
        val name = file.name.lowercase()
        return when {
            name.endsWith(".xlsx") -> readXlsx(file)
            else -> readCsv(file.readText(Charsets.UTF_8))
        }
    }

    /**
     * Maps an already-read table onto the catalogue. Split from [readTable] so
     * the column mapping can be exercised without reading a file.
     */
    fun preview(table: List<List<String>>): ImportPreview {
        // The header is the first row with two filled cells, so title rows
        // above it are passed over.
        val headerIndex = table.indexOfFirst { row -> row.count { it.isNotBlank() } >= 2 }
        // With no header row, both required fields are reported as unmapped.
        if (headerIndex < 0) return ImportPreview(emptyList(), emptyList(), emptyList(), listOf(ImportField.NAME, ImportField.PRICE))

        val header = table[headerIndex].map { key(it) }
        val columns = mutableMapOf<ImportField, Int>()
        for ((field, names) in HEADERS) {
            header.indexOfFirst { it in names }.takeIf { it >= 0 }?.let { columns[field] = it }
        }

        // Fuzzy pass for what synonyms missed — only synonyms longer than three
        // characters may match inside a header, and a header already taken by
        // another field is not reused.
        for ((field, names) in HEADERS) {
            // HEADERS is iterated in declaration order, so ONLINE_PRICE claims a header like
            // "onlinesellingprice" before PRICE's "price" can match inside it.
            if (field in columns) continue
            // This compares header text, so a second column with the same normalised name as a
            // taken one is also passed over.
            val used = columns.values.map { header[it] }
            header.indexOfFirst { h ->
                h !in used && names.any { n -> n.length > 3 && h.contains(n) }
            }.takeIf { it >= 0 }?.let { columns[field] = it }
        }

        // Only NAME and PRICE are required; if either is missing, no rows are read and the caller
        // gets the header report only.
        val unmapped = listOf(ImportField.NAME, ImportField.PRICE).filter { it !in columns }
        // This reports the original header text, not the normalised key.
        val ignored = table[headerIndex].filterIndexed { i, h ->
            h.isNotBlank() && i !in columns.values
        }
        if (unmapped.isNotEmpty()) return ImportPreview(emptyList(), emptyList(), ignored, unmapped)

        val items = mutableListOf<ImportRow>()
        val skipped = mutableListOf<Pair<Int, String>>()
        table.drop(headerIndex + 1).forEachIndexed { i, cells ->
            val line = headerIndex + i + 2 // 1-based line number in the sheet
            // Fully blank rows are dropped without being reported as skipped.
            if (cells.all { it.isBlank() }) return@forEachIndexed

            // A row shorter than the header yields "" for the missing cells.
            fun cell(f: ImportField) = columns[f]?.let { cells.getOrNull(it)?.trim() }.orEmpty()
            val name = cell(ImportField.NAME)
            val price = money(cell(ImportField.PRICE))
            when {
                name.isBlank() -> skipped.add(line to "no item name")
                price == null -> skipped.add(line to "price \"${cell(ImportField.PRICE)}\" is not a number")
                else -> {
                    // A short code containing letters becomes the alias (letters and
                    // digits only, starting with a letter); a purely numeric one
                    // becomes the numeric code instead.
                    val rawCode = cell(ImportField.SHORT_CODE).ifBlank { null }
                    val category = cell(ImportField.CATEGORY).ifBlank { DEFAULT_CATEGORY }
                    // "A-12" → "A12". "1B" gives no alias because it starts with a digit, and it
                    // is not all digits, so it gives no numeric code either.
                    val alias = rawCode
                        ?.takeIf { c -> c.any { it.isLetter() } }
                        ?.filter { it.isLetterOrDigit() }
                        ?.takeIf { c -> c.first().isLetter() }
                    // The numeric code comes from a dedicated NUM_CODE column, or from
                    // a SHORT_CODE that is itself all digits.
                    val numeric = cell(ImportField.NUM_CODE).ifBlank { null }?.filter { it.isDigit() }?.ifBlank { null }
                        ?: rawCode?.takeIf { c -> c.all { it.isDigit() } }

                    items.add(
                        ImportRow(
                            line,
                            name,
                            category,
                            price,
                            alias,
                            numeric,
                            foodType(cell(ImportField.FOOD_TYPE)),
                            cell(ImportField.GST).replace("%", "").trim().toBigDecimalOrNull()
                                ?.let { p ->
                                    // Accept 0.05 and 5 alike — both yield 500.
                                    val whole = if (p < BigDecimal.ONE && p.signum() > 0) p.movePointRight(4) else p.movePointRight(2)
                                    // GST is stored in hundredths of a percent: "18%" → 1800,
                                    // "0.18" → 1800. Further fractional digits are truncated, so
                                    // "12.345" → 1234. A value of exactly 1 counts as 1% (100).
                                    whole.toLong()
                                },
                            cell(ImportField.VARIANT).ifBlank { null },
                            money(cell(ImportField.ONLINE_PRICE)),
                        ),
                    )
                }
            }
        }
        return ImportPreview(items, skipped, ignored, emptyList())
    }

    // Strips the currency symbol/prefix and all digit-group separators; negative amounts are rejected.
    private fun money(text: String): Long? {
        // "Rs." is stripped before "Rs"; in the other order "Rs.500" would leave ".500", which
        // parses as 0.50.
        val clean = text.replace("₹", "").replace(",", "").replace("Rs.", "", ignoreCase = true)
            .replace("Rs", "", ignoreCase = true).trim()
        val major = clean.toBigDecimalOrNull() ?: return null
        // A negative price returns null, so the row is skipped; a negative online price is simply
        // left unset.
        if (major.signum() < 0) return null
        // Amounts are kept in hundredths, rounding half up: "₹1,299.5" → 129950, "12.345" → 1235.
        return major.setScale(2, RoundingMode.HALF_UP).movePointRight(2).toLong()
    }

    private fun foodType(text: String): String {
        val t = key(text)
        // "egg" is tested first, so a tag mentioning both egg and non-veg yields EGG.
        return when {
            "egg" in t -> "EGG"
            "non" in t || t == "nv" || t == "2" || "chicken" in t || "meat" in t -> "NON_VEG"
            else -> "VEG" // untagged items default to VEG
        }
    }

    // ── CSV ──────────────────────────────────────────────────────────────

    internal fun readCsv(text: String): List<List<String>> {
        val rows = mutableListOf<MutableList<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        // The delimiter is whichever of ';' and ',' occurs more often on the first line.
        val semis = text.lineSequence().firstOrNull()?.count { it == ';' } ?: 0
        val commas = text.lineSequence().firstOrNull()?.count { it == ',' } ?: 0
        // On a tie, and on empty text, the delimiter is a comma.
        val sep = if (semis > commas) ';' else ','

        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // A doubled quote inside a quoted cell is one literal quote; the extra i++ skips
                // its second half.
                quoted && c == '"' && i + 1 < text.length && text[i + 1] == '"' -> {
                    cell.append('"'); i++
                }
                // A quote opens a quoted cell only at its start; elsewhere (7" pizza) it is text.
                c == '"' && (quoted || cell.isEmpty()) -> quoted = !quoted
                !quoted && c == sep -> { row.add(cell.toString()); cell.clear() }
                !quoted && (c == '\n' || c == '\r') -> {
                    // CRLF ends one row, not two, and a lone CR also ends a row.
                    if (c == '\r' && i + 1 < text.length && text[i + 1] == '\n') i++
                    row.add(cell.toString()); cell.clear(); rows.add(row); row = mutableListOf()
                }
                else -> cell.append(c)
            }
            i++
        }
        // This keeps a last row that has no trailing newline. After a trailing newline nothing is
        // pending, so no empty row is added.
        if (cell.isNotEmpty() || row.isNotEmpty()) { row.add(cell.toString()); rows.add(row) }
        // A byte-order mark would otherwise stick to the first header cell.
        return rows.map { r -> r.map { it.removePrefix("\uFEFF") } }
    }

    // ── .xlsx (OOXML) ────────────────────────────────────────────────────

    /**
     * Reads the first worksheet (by sorted entry name) into a grid, resolving
     * shared strings, inline strings and plain values. Formula cells yield
     * their cached value.
     */
    internal fun readXlsx(file: File): List<List<String>> {
        // use closes the archive on the early returns as well.
        ZipFile(file).use { zip ->
            // Shared strings: the file deduplicates every text cell through one table.
            val shared = readText(zip, "xl/sharedStrings.xml")?.let { xml ->
                Regex("<si>(.*?)</si>", RegexOption.DOT_MATCHES_ALL).findAll(xml).map { si ->
                    Regex("<t[^>]*>(.*?)</t>", RegexOption.DOT_MATCHES_ALL)
                        .findAll(si.groupValues[1]).joinToString("") { unescape(it.groupValues[1]) }
                }.toList()
            } ?: emptyList()

            val sheetName = Collections.list(zip.entries()).map { it.name }
                .filter { it.startsWith("xl/worksheets/sheet") && it.endsWith(".xml") }
                .sorted().firstOrNull() ?: return emptyList()
            val xml = readText(zip, sheetName) ?: return emptyList()

            // Empty rows are omitted as well, so a row is placed by its number (r="7").
            val rows = mutableListOf<List<String>>()
            for (row in Regex("<row([^>]*?)(?:/>|>(.*?)</row>)", RegexOption.DOT_MATCHES_ALL).findAll(xml)) {
                val number = Regex("r=\"(\\d+)\"").find(row.groupValues[1])?.groupValues?.get(1)?.toIntOrNull()
                while (number != null && rows.size < number - 1) rows.add(emptyList())
                rows.add(readRow(shared, row.groupValues[2]))
            }
            return rows
        }
    }

    private fun readRow(shared: List<String>, rowBody: String): List<String> {
        // Cells carry their column (r="B7"); empty cells are omitted, so the
        // position is in the reference, not the document order.
        val cells = Regex("<c ([^>]*?)(?:/>|>(.*?)</c>)", RegexOption.DOT_MATCHES_ALL)
            .findAll(rowBody).map { c ->
                val attrs = c.groupValues[1]
                // Only the column letters are kept. A cell without an r attribute yields "" here,
                // and colIndex maps that to −1.
                val ref = Regex("r=\"([A-Z]+)\\d+\"").find(attrs)?.groupValues?.get(1)
                val type = Regex("t=\"(\\w+)\"").find(attrs)?.groupValues?.get(1)
                // A self-closing cell has no body, so its value is "".
                val v = Regex("<v>(.*?)</v>", RegexOption.DOT_MATCHES_ALL).find(c.groupValues[2])?.groupValues?.get(1)
                // A shared-string index that is out of range, or a missing sharedStrings.xml,
                // gives "".
                val value = when (type) {
                    "s" -> v?.toIntOrNull()?.let { shared.getOrNull(it) }
                    "inlineStr" -> Regex("<t[^>]*>(.*?)</t>", RegexOption.DOT_MATCHES_ALL)
                        .findAll(c.groupValues[2]).joinToString("") { unescape(it.groupValues[1]) }
                    else -> v?.let { unescape(it) }
                }.orEmpty()
                colIndex(ref.orEmpty()) to value
            }.toList()
        // The list must hold both the highest column index and every document position used for
        // cells without a usable reference.
        val width = (cells.maxOfOrNull { it.first } ?: -1) + 1
        return MutableList(maxOf(width, cells.size)) { "" }.also { list ->
            cells.forEachIndexed { i, (col, value) -> list[if (col >= 0) col else i] = value }
        }.toList()
    }

    // A worksheet has at most 16384 columns (A..XFD); a reference beyond that
    // is treated like a missing one, and the cell keeps its document position.
    private const val MAX_COLUMNS = 16384

    private fun colIndex(ref: String): Int {
        if (ref.length > 3) return -1
        // Letters are read as base 26 with A = 1, minus one, so "A" → 0, "Z" → 25, "AA" → 26 and
        // "XFD" → 24·676 + 6·26 + 4 − 1 = 16383. An empty reference folds to 0 − 1 = −1.
        val index = ref.fold(0) { acc, c -> acc * 26 + (c - 'A' + 1) } - 1
        return if (index < MAX_COLUMNS) index else -1
    }

    /**
     * "&amp;" is replaced last, so "&amp;lt;" becomes the literal "&lt;" and not "<".
     */
    private fun unescape(s: String) = s
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&amp;", "&")

    private fun readText(zip: ZipFile, name: String): String? {
        val entry = zip.getEntry(name) ?: return null
        // Entries are decoded as UTF-8.
        return zip.getInputStream(entry).use { it.readBytes() }.decodeToString()
    }
}
