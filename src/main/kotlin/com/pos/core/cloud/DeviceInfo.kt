package com.pos.core.cloud

/** Describes this install: device name, platform and app version. */
data class DeviceInfo(
    val deviceName: String,
    val platform: String,
    val appVersion: String,
)
