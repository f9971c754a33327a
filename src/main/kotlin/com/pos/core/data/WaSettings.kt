/*
 * Holds WhatsApp greeting settings whose defaults make a bare WaSettings() usable: both templates
 * filled, hours 10 and 20, and a cap of 40.
 */
package com.pos.core.data

/** WhatsApp automation settings. */
data class WaSettings(
    val wishesOn: Boolean = true,
    val birthdayText: String = DEFAULT_BIRTHDAY,
    val anniversaryText: String = DEFAULT_ANNIVERSARY,
    val fromHour: Int = 10,
    val toHour: Int = 20,
    val dailyCap: Int = 40,
) {
    companion object {
        /**
         * The templates carry {name} and {outlet} placeholders that nothing in this class fills
         * in.
         */
        const val DEFAULT_BIRTHDAY = "Happy birthday {name}! 🎂 Wishing you a great year from all of us at {outlet}. Drop by today for a treat!"
        const val DEFAULT_ANNIVERSARY = "Happy anniversary {name}! 💐 Best wishes from {outlet}. Celebrate with us this week!"
    }
}
