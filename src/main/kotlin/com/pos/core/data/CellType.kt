package com.pos.core.data

/** What kind of raw value a column holds. */
enum class CellType { TEXT, INT, MONEY, QTY, TIME, PERCENT_BP }
