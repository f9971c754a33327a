package com.pos.core.printing

import java.text.Normalizer
import kotlin.math.abs

/** Thermal printers speak a near-minimal character set — fold the app's prose to ASCII. */
fun printable(s: String): String = buildString {
    // Replacements run first; NFD then splits accented letters, so the filter keeps the base
    // letter (é becomes e) and drops anything else outside printable ASCII.
    for (c in s) when (c) {
        '₹' -> append("Rs.")
        '×' -> append('x')
        '—', '–', '‒', '‐', '‑', '−' -> append('-')
        '‘', '’', '‚', '′' -> append('\'')
        '“', '”', '„', '″' -> append('"')
        '…' -> append("...")
        '\u00a0', '\n', '\r', '\t' -> append(' ')
        else -> append(c)
    }
}.let { Normalizer.normalize(it, Normalizer.Form.NFD) }
    .filter { it.code in 0x20..0x7e }

/** Word-wrap to the column width (no hyphenation; words longer than the line hard-break). */
fun wrap(s: String, width: Int): List<String> {
    // A width below 1 would stall the hard-break loop, since drop(0) never shortens the word.
    val w = width.coerceAtLeast(1)
    // Strings that fit are returned untouched, so repeated spaces survive only here.
    if (s.length <= w) return listOf(s)
    val out = mutableListOf<String>()
    var line = StringBuilder()
    for (raw in s.split(' ').filter { it.isNotEmpty() }) {
        var word = raw
        while (word.isNotEmpty()) {
            val joined = if (line.isEmpty()) word.length else line.length + 1 + word.length
            when {
                joined <= w -> { if (line.isNotEmpty()) line.append(' '); line.append(word); word = "" }
                line.isNotEmpty() -> { out.add(line.toString()); line = StringBuilder() }   // flush, retry word
                else -> { out.add(word.take(w)); word = word.drop(w) }                       // hard-break
            }
        }
    }
    if (line.isNotEmpty()) out.add(line.toString())
    return out.ifEmpty { listOf("") }
}

/** Paise → "1234.56". Negative values keep their sign. */
fun money(paise: Long): String {
    val abs = abs(paise)
    val sign = if (paise < 0) "-" else ""
    // The sign goes before the absolute value: -5 gives "-0.05", 123456 gives "1234.56".
    return sign + (abs / 100) + "." + (abs % 100).toString().padStart(2, '0')
}

fun rupees(paise: Long): String = "Rs. ${money(paise)}"
