/*
 * Subscription status record parsed by Gson, with each property bound to its JSON key by
 * SerializedName.
 */
package com.valdetra.datacapture.model.subscription

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * Dates stay unparsed strings, and Gson can leave non-null properties null when keys are absent.
 */
@Keep
data class Result(
    @SerializedName("active") val active: Boolean,
    @SerializedName("isPackageExeed") val isPackageExeed: Boolean,
    @SerializedName("lastSyncDate") val lastSyncDate: String,
    @SerializedName("packageName") val packageName: String,
    @SerializedName("subscriptionEndDate") val subscriptionEndDate: String,
    @SerializedName("subscriptionStartDate") val subscriptionStartDate: String,
    @SerializedName("analytics_Id") val analyticsId: String
)
