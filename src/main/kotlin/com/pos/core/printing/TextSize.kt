package com.pos.core.printing

/** ESC/POS character magnification. Width factor divides how many glyphs fit on a line. */
enum class TextSize(internal val code: Int, internal val widthFactor: Int) {
    /**
     * In the GS ! byte, the high nibble sets width and the low nibble sets height.
     */
    NORMAL(0x00, 1),

    /** Double height, same width. */
    TALL(0x01, 1),

    /** Double height and double width (GS ! 0x11). */
    LARGE(0x11, 2),
}
