package com.pos.core.printing

import java.io.ByteArrayOutputStream

/**
 * Builds an ESC/POS byte stream for a thermal receipt printer.
 *
 * Every call returns `this` so a receipt reads top-to-bottom in the order it
 * prints. Paper width decides how many characters a line holds, and every
 * alignment helper works off that width.
 */
class Receipt(val paper: PaperWidth) {

    val width: Int get() = paper.chars

    private val ops = mutableListOf<Op>()

    /** Prints text with the given alignment; wraps onto further lines rather than truncating. */
    fun text(s: String, align: Align = Align.LEFT, bold: Boolean = false, size: TextSize = TextSize.NORMAL): Receipt {
        // Wrap width shrinks with magnification, e.g. 48 columns at LARGE leaves 24 glyphs per
        // line.
        wrap(printable(s), width / size.widthFactor).forEach { ops += Line(it, align, bold, size) }
        return this
    }

    /** One physical line, truncated to the printable width. */
    fun line(s: String, bold: Boolean = false, size: TextSize = TextSize.NORMAL): Receipt {
        ops += Line(printable(s).take(width / size.widthFactor), Align.LEFT, bold, size)
        return this
    }

    /** Left label with a right-aligned value, e.g. "TOTAL              4.99". */
    fun row(label: String, value: String, bold: Boolean = false, size: TextSize = TextSize.NORMAL): Receipt {
        val w = width / size.widthFactor
        val l = printable(label)
        val v = printable(value).take(w)
        // With 32 columns, "TOTAL" and "4.99" leave a gap of 32 - 5 - 4 = 23 spaces.
        val gap = w - l.length - v.length
        if (gap >= 1) {
            ops += Line(l + " ".repeat(gap) + v, Align.LEFT, bold, size)
        } else {
            // Label is too long to share the line with the value: wrap the label
            // and right-align the value on the final line. Reserve a column for
            // the value so it can never touch or overrun the label.
            val labelWidth = (w - v.length - 1).coerceAtLeast(1)
            // labelWidth is at least 1, so a value filling the whole line still lets the label
            // wrap into one-character pieces.
            val wrapped = wrap(l, labelWidth)
            wrapped.dropLast(1).forEach { ops += Line(it, Align.LEFT, bold, size) }
            val lastLabel = wrapped.last()
            // Keep at least one space between the last label piece and the value.
            val pad = (w - lastLabel.length - v.length).coerceAtLeast(1)
            ops += Line(lastLabel + " ".repeat(pad) + v, Align.LEFT, bold, size)
        }
        return this
    }

    fun separator(ch: Char = '-'): Receipt {
        ops += Line(ch.toString().repeat(width), Align.LEFT, false, TextSize.NORMAL)
        return this
    }

    /** Blank lines; the count is clamped to 1..255. */
    fun feed(lines: Int = 1): Receipt {
        // ESC d takes its count in a single byte, so the count must fit 1..255.
        ops += Feed(lines.coerceIn(1, 255))
        return this
    }

    fun cut(): Receipt {
        ops += Cut
        return this
    }

    /** Kick the cash-drawer solenoid wired to the printer's drawer port. */
    fun openDrawer(): Receipt {
        ops += Drawer
        return this
    }

    /** Serialise to the wire format thermal printers consume. */
    fun toBytes(): ByteArray {
        val out = ByteArrayOutputStream()
        // ESC @ resets the printer first, so no mode left by an earlier job carries over.
        out.write(INIT)
        for (op in ops) {
            when (op) {
                is Line -> {
                    // Alignment, emphasis and size are sent again for every line, so nothing set
                    // for one line leaks into the next.
                    out.write(byteArrayOf(ESC, 0x61, op.align.code.toByte())) // align
                    out.write(byteArrayOf(ESC, 0x45, if (op.bold) 1 else 0)) // emphasized
                    out.write(byteArrayOf(GS, 0x21, op.size.code.toByte())) // char size
                    // Java encodes characters outside ASCII as '?' here.
                    out.write(op.text.toByteArray(Charsets.US_ASCII))
                    out.write(LF.toInt())
                }
                is Feed -> out.write(byteArrayOf(ESC, 0x64, op.lines.toByte()))
                Cut -> out.write(CUT)
                Drawer -> out.write(DRAWER_KICK)
            }
        }
        return out.toByteArray()
    }

    /**
     * Render the receipt as plain text — the same lines and alignment as the
     * printed ticket, without the ESC/POS framing.
     */
    fun toText(): String {
        val out = StringBuilder()
        for (op in ops) when (op) {
            is Line -> {
                val text = op.text
                val shown = when (op.align) {
                    Align.LEFT -> text
                    // Preview alignment always uses the full paper width, whatever the text size.
                    Align.RIGHT -> text.padStart(width)
                    Align.CENTER -> " ".repeat(((width - text.length) / 2).coerceAtLeast(0)) + text
                }
                // Trailing padding is dropped, so preview lines carry no trailing spaces.
                out.append(shown.trimEnd()).append('\n')
            }
            is Feed -> repeat(op.lines) { out.append('\n') }
            // The cut shows as "-- cut " followed by dashes up to the paper width.
            Cut -> out.append(CUT_MARK.padEnd(width, '-')).append('\n')
            Drawer -> {} // no physical drawer on the preview
        }
        return out.toString()
    }

    private sealed interface Op
    private data class Line(val text: String, val align: Align, val bold: Boolean, val size: TextSize) : Op
    private data class Feed(val lines: Int) : Op
    private data object Cut : Op
    private data object Drawer : Op

    companion object {
        private const val ESC: Byte = 0x1B
        private const val GS: Byte = 0x1D
        private const val LF: Byte = 0x0A
        private const val CUT_MARK = "-- cut "

        val INIT = byteArrayOf(ESC, 0x40)
        val CUT = byteArrayOf(GS, 0x56, 0x42, 0x00) // partial cut
        val DRAWER_KICK = byteArrayOf(ESC, 0x70, 0x00, 0x19, 0xFA.toByte()) // pulse pin 2
    }
}
