package com.pos.core.data

/** A column of the spreadsheet, named by what it holds. */
enum class ImportField { NAME, CATEGORY, ONLINE_PRICE, PRICE, SHORT_CODE, NUM_CODE, FOOD_TYPE, GST, VARIANT }
