package com.valdetra.datacapture.barinternal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix

/**
 * The bitmap and coordinate transforms the analyzers share.
 */
object ImageTransforms {

    /**
     * The bitmap turned clockwise by [degrees]; 0 returns it as it is.
     */
    fun rotate(bitmap: Bitmap, degrees: Int): Bitmap = if (degrees == 0) bitmap else Bitmap.createBitmap(
        bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees.toFloat()) }, true
    )

    /**
     * Maps a srcWidth x srcHeight image onto dstWidth x dstHeight, stretched as [resize] does, after
     * turning it by the whole quarter turns in [orientation] degrees (orientation / 90, so the
     * configuration orientations 1 and 2 leave it upright).
     */
    fun createTransform(srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int, orientation: Int): Matrix {
        // Integer division: 270 gives 3 quarter turns, while 45 and 1 give none.
        val quarterTurns = orientation / 90
        val turned = quarterTurns % 2 != 0
        return Matrix().apply {
            // Moved to the origin first, so the turn happens about the image centre.
            postTranslate(-srcWidth / 2f, -srcHeight / 2f)
            postRotate(quarterTurns * 90f)
            // Width and height swap on an odd number of turns. For example, 480 x 640 at 90
            // degrees onto 1000 x 1000 scales x by 1000 / 640 and y by 1000 / 480.
            postScale(dstWidth.toFloat() / (if (turned) srcHeight else srcWidth), dstHeight.toFloat() / (if (turned) srcWidth else srcHeight))
            postTranslate(dstWidth / 2f, dstHeight / 2f)
        }
    }

    /**
     * The bitmap scaled, with filtering, to a size x size square.
     */
    fun resize(bitmap: Bitmap, size: Int): Bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true)

    /**
     * The bitmap with white added below it, a quarter of its height, so that a code cut close at
     * its bottom edge keeps a quiet zone there.
     */
    fun addPaddingBottom(bitmap: Bitmap): Bitmap {
        // A quarter of the height, by integer division: a 100 px high bitmap becomes 125 px.
        val padded = Bitmap.createBitmap(bitmap.width, bitmap.height + bitmap.height / 4, Bitmap.Config.ARGB_8888)
        Canvas(padded).apply {
            drawColor(Color.WHITE)
            drawBitmap(bitmap, 0f, 0f, null)
        }
        return padded
    }
}
