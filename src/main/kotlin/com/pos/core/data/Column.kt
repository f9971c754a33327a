package com.pos.core.data

/** One output column: which field to read and what kind of cell it holds. */
data class Column(val key: ColumnKey, val type: CellType)
