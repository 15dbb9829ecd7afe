/*
 * Gson envelope for a subscription reply, with a nullable Result and reassignable extras.
 */
package com.valdetra.datacapture.model.subscription

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName
import com.valdetra.datacapture.model.DeviceInfo

/**
 * deviceInfo and apikey have no SerializedName, so Gson matches them by field name.
 */
@Keep
data class SubscriptionResponse(
    @SerializedName("message") val message: String,
    @SerializedName("result") var result: Result?,
    @SerializedName("status") val status: String,
    var deviceInfo: DeviceInfo?,
    var apikey:String?
)
