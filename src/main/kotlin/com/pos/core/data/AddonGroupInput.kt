package com.pos.core.data

/**
 * Values are held as entered; nothing here checks min against max.
 */
data class AddonGroupInput(
    val name: String,
    val min: Long,
    /** 0 = no cap, one or more = a cap */
    val max: Long,
    val addons: List<OptionInput>,
)
