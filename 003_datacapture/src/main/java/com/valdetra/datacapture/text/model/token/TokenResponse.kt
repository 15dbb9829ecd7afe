/*
 * Gson token reply: accessToken reads key "access token", access_token reads "access_token";
 * detail and status are nullable.
 */
package com.valdetra.datacapture.text.model.token

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class TokenResponse(
    @SerializedName("access token")
    val accessToken: String,
    @SerializedName("access_token")
    val access_token: String,
    val detail: String?,
    val status: Int?
)
