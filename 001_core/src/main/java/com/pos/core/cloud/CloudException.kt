package com.pos.core.cloud

/** A cloud call that failed; the message defaults to the [error] name. */
internal class CloudException(
    val error: CloudError,
    message: String? = null,
) : Exception(message ?: error.name)
