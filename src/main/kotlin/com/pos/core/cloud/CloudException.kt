package com.pos.core.cloud

/** A cloud call that failed; the message defaults to the [error] name. */
class CloudException(
    val error: CloudError,
    message: String? = null,
) : Exception(message ?: error.name)
