package com.valdetra.datacapture.model

import android.graphics.Bitmap

/**
 * The frame to decode (brightened when the scene was dark) and whether it was.
 */
data class LowLightResponse(
    val bitmap: Bitmap,
    val isLowLight: Boolean
)
