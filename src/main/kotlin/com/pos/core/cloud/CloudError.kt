/*
 * Names the kinds of cloud-call failure that a CloudException carries as its error.
 */
package com.pos.core.cloud

enum class CloudError {
    NO_INTERNET,
    BAD_CREDENTIALS,
    DISABLED,
    ALREADY_REGISTERED,
    INVALID_INPUT,
    INVALID_DEVICE,
    NO_BACKUP,
    SERVER,
    QR_NOT_ALLOWED,
}
