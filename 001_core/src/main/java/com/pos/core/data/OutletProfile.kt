package com.pos.core.data

/** The shop identity. */
data class OutletProfile(
    val name: String = "",
    val address: String = "",
    val phone: String = "",
    val gstin: String = "",
    val fssai: String = "",
    val billFooter: String = "",
)
