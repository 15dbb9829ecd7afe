package com.valdetra.datacapture.textinternal

import android.graphics.Bitmap
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.min

/**
 * Utility object for preprocessing images by resizing them to a target
 * dimension, applying letterbox padding to preserve
 * aspect ratio while avoiding picture distortion.
 */
object LetterboxResizer {
    /**
     * Resizes the input image [bitmap] to the [newShape] dimensions and pads it
     * symmetrically with [color].
     *
     * @param bitmap The source input image as a standard Android [Bitmap].
     * @param newShape The target size desired for processing.
     * @param color The color values used for padding empty borders.
     * @return A [ProcessBitmapContainerResult] containing the padded image and the resized, unpadded size.
     */
    fun letterbox(
        bitmap: Bitmap,
        newShape: Pair<Int, Int> = Pair(416, 416),
        color: Scalar = Scalar(114.0, 114.0, 114.0)
    ): ProcessBitmapContainerResult {
        // Convert bitmap to OpenCV Mat
        val mat = Mat().apply { Utils.bitmapToMat(bitmap, this) }
        // Size holds width and height. The target pair is read as height first, then width.
        val shape = mat.size()

        // Calculate Ratio
        val r = min(newShape.first / shape.height, newShape.second / shape.width)

        val ratio = Pair(r, r)
        val newUnpad = Size(
            Math.round(shape.width * ratio.first).toDouble(),
            Math.round(shape.height * ratio.second).toDouble()
        )
        // The leftover space is split evenly between the two sides. For example, 104 rows of
        // padding become 52 on each side.
        var dw = newShape.second - newUnpad.width
        var dh = newShape.first - newUnpad.height
        dw /= 2
        dh /= 2

        // The resize is skipped when the scaled size equals the source size, which means the scale
        // is 1.
        if (shape != newUnpad) {
            Imgproc.resize(mat, mat, newUnpad, 0.0, 0.0, Imgproc.INTER_LINEAR)
        }

        // The -0.1 and +0.1 nudges put any odd pixel on the bottom or right side. For example, dh
        // = 52.5 gives 52 above and 53 below.
        Core.copyMakeBorder(
            mat,
            mat,
            Math.round(dh - 0.1).toInt(),
            Math.round(dh + 0.1).toInt(),
            Math.round(dw - 0.1).toInt(),
            Math.round(dw + 0.1).toInt(),
            Core.BORDER_CONSTANT,
            color
        )

        val processedBitmap =
            Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(mat, processedBitmap)
        mat.release()
        // The second value is the scaled size before padding, not the size of the source image.
        return ProcessBitmapContainerResult(processedBitmap, newUnpad)
    }

    /**
     * Represents the result of an image letterbox padding operation.
     */
    data class ProcessBitmapContainerResult(
        val processBitmap: Bitmap,
        val unpaddedShape: org.opencv.core.Size
    )
}
