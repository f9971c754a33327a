/*
 * Validates a selection against one addon group's minimum and maximum picks.
 */
package com.pos.core.data

import com.pos.core.db.Menu_addon
import com.pos.core.db.Menu_addon_group

/** A group plus its addons. */
data class AddonGroup(
    val group: Menu_addon_group,
    val addons: List<Menu_addon>,
) {
    fun problem(picked: Collection<Long>): SelectionProblem? {
        val n = addons.count { it.id in picked }
        return when {
            n < group.min_select -> SelectionProblem.TOO_FEW
            // A max_select of 0 or less means no cap, so only the minimum is checked.
            group.max_select > 0 && n > group.max_select -> SelectionProblem.TOO_MANY
            else -> null
        }
    }
}
