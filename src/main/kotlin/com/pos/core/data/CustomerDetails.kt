package com.pos.core.data

import java.time.LocalDate

/**
 * The extended profile a customer carries beyond name/phone: contact details,
 * two special days, and simple segmentation tags.
 */
data class CustomerDetails(
    val email: String = "",
    val birthDate: LocalDate? = null,
    val anniversary: LocalDate? = null,
    /** Opted out of updates. */
    val noUpdates: Boolean = false,
    /** Marked as a favourite. */
    val favorite: Boolean = false,
    /** Free-form segmentation labels. */
    val tags: List<String> = emptyList()
)
