/*
 * Gson body for a token request, carrying the auth key, app bundle id, device make, model and
 * unique id, OS version and platform as strings.
 */
package com.valdetra.datacapture.text.model.token

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class TokenRequest(
    @SerializedName("AuthKey")
    val AuthKey: String,
    @SerializedName("bundleId")
    val bundleId: String,
    @SerializedName("deviceMake")
    val deviceMake: String,
    @SerializedName("deviceModel")
    val deviceModel: String,
    @SerializedName("deviceUId")
    val deviceUId: String,
    @SerializedName("osVersion")
    val osVersion: String,
    @SerializedName("platform")
    val platform: String
)
