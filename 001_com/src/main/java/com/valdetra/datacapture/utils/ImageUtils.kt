package com.valdetra.datacapture.utils

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.valdetra.datacapture.textinternal.ImageProcessor

/**
 * Frame conversions; the caller still owns and closes the ImageProxy.
 */
object ImageUtils {

    /**
     * The camera frame as an ARGB bitmap, or null for a frame that holds no image.
     */
    fun toBitmap(imageProxy: ImageProxy): Bitmap? = imageProxy.image?.let { ImageProcessor.imageToBitmap(it) }
}
