/*
 * Gson model of a container text detection reply, holding its "data" list of detected items.
 */
package com.valdetra.datacapture.text.model.container

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class ContainerTextDetectionResponse(
    @SerializedName("data")
    @Expose
    val `data`: List<Data>
)
