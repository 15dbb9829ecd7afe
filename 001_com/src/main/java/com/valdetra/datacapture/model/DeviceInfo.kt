package com.valdetra.datacapture.model

import androidx.annotation.Keep

/**
 * The device a licence key is activated on.
 */
@Keep
data class DeviceInfo(
    var deviceMake: String? = null,
    var osVersion: String? = null,
    var deviceModel: String? = null,
    var bundleId: String? = null,
    var deviceId: String? = null,
    var productType: String? = null
)
