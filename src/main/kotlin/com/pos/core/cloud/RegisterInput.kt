/*
 * Groups the details entered to register a new outlet and its owner.
 */
package com.pos.core.cloud

data class RegisterInput(
    val outletName: String,
    val ownerName: String,
    val phone: String,
    val email: String,
    val city: String,
    val password: String,
)
