/*
 * Immutable row pairing an inventory item id with its unit cost in paise.
 */
package com.pos.core.db

data class LatestUnitCosts(
    val inventory_item_id: Long,
    val unit_cost_paise: Long
)
