package com.valdetra.ui.ar

import android.graphics.RectF
import android.util.Size
import com.valdetra.datacapture.model.OneOFManyCodesScanResults

/**
 * One thing shown in augmented reality: its label and box in a frame of [sourceSize] turned by
 * [sourceRotationDegrees], the box colour, and the code it stands for when one can be picked.
 */
data class ArObject(
    val label: String,
    val boundingBox: RectF,
    val sourceSize: Size,
    val sourceRotationDegrees: Int,
    val color: Int,
    val decodedResult: OneOFManyCodesScanResults?
)
