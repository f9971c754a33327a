/*
 * Bundles a dish's variants with its addon groups.
 */
package com.pos.core.data

import com.pos.core.db.Menu_addon
import com.pos.core.db.Menu_variant

/**
 * Sizes/variants + addon groups for one dish.
 */
data class MenuOptions(val variants: List<Menu_variant>, val groups: List<AddonGroup>) {
    val addons: List<Menu_addon> get() = groups.flatMap { it.addons }
    /**
     * Groups without addons don't count, so such a dish is empty.
     */
    val isEmpty: Boolean get() = variants.isEmpty() && groups.all { it.addons.isEmpty() }
}
