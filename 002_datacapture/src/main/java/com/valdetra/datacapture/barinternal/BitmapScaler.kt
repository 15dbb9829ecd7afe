/*
 * Resizes a bitmap through OpenCV. It multiplies both sides by one factor, resizes with bicubic
 * interpolation, and copies the result into a new ARGB_8888 bitmap.
 */
package com.valdetra.datacapture.barinternal

import android.graphics.Bitmap
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

object BitmapScaler {

    /**
     * A blank 100x100 bitmap, allocated once when the object loads.
     */
    var placeholderBitmap =
        Bitmap.createBitmap(
            100,
            100,
            Bitmap.Config.ARGB_8888
        )

    fun scaleBitmap(bitmapSource: Bitmap, scaleMultiplier : Double): Bitmap {
        val matRgba = Mat()
        Utils.bitmapToMat(bitmapSource, matRgba)
        // A factor below 1 shrinks the image and one above 1 enlarges it. For example, 1000x800 at
        // 0.5 gives 500x400.
        val dsize = Size(
            bitmapSource.width * scaleMultiplier,
            bitmapSource.height * scaleMultiplier
        )
        val matRgbaDown = Mat()
        Imgproc.resize(matRgba, matRgbaDown, dsize, 0.0, 0.0, Imgproc.INTER_CUBIC)
        // The output size is read back from the resized Mat rather than from dsize, so it matches
        // the pixels OpenCV actually produced.
        val bitmapDownSized = Bitmap.createBitmap(
            matRgbaDown.cols(), matRgbaDown.rows(),
            Bitmap.Config.ARGB_8888
        )
        Utils.matToBitmap(matRgbaDown, bitmapDownSized)
        // Both Mats hold native memory, which is freed only by release.
        matRgba.release()
        matRgbaDown.release()
        return bitmapDownSized
    }
}
