/*
 * One detected text item: its Text string plus Bounding_Boxes, a list of integer lists.
 */
package com.valdetra.datacapture.text.model.container

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class Data(
    @SerializedName("Bounding_Boxes")
    @Expose
    val Bounding_Boxes: List<List<Int>>,
    @SerializedName("Text")
    @Expose
    val Text: String
)
