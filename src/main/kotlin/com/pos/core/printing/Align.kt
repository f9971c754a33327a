package com.pos.core.printing

/** ESC/POS text alignment. */
enum class Align(internal val code: Int) { LEFT(0), CENTER(1), RIGHT(2) }
