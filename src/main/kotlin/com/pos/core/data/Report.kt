package com.pos.core.data

/** A tabular report. */
data class Report(val id: ReportId, val columns: List<Column>, val rows: List<List<Any?>>)
