package com.pos.core.data

/** What the outlet prints on its bills. */
data class OutletProfile(
    val name: String = "",
    val address: String = "",
    val phone: String = "",
    val gstin: String = "",
    val fssai: String = "",
    val billFooter: String = "",
    /** Default on. */
    val showBrand: Boolean = true,
)
