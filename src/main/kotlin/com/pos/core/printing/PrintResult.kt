/*
 * A print attempt has three possible outcomes, and only Failed carries a message.
 */
package com.pos.core.printing

sealed interface PrintResult {
    data object Printed : PrintResult

    data object NotConfigured : PrintResult

    data class Failed(val message: String) : PrintResult
}
