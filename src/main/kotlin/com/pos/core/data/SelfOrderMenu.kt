package com.pos.core.data

import com.pos.core.db.Category
import com.pos.core.db.Dining_table
import com.pos.core.db.Menu_item

/** Categories, priced items and tables for the self-order menu. */
data class SelfOrderMenu(
    val categories: List<Category>,
    val items: List<Pair<Menu_item, MenuOptions>>,
    val tables: List<Dining_table>,
    val taxesExtra: Boolean,
)
