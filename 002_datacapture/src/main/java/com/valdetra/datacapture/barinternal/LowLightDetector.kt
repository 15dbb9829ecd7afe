/*
 * Estimates how bright a bitmap is from its mean HLS lightness. Below a floor it gives up and
 * returns null. Between the floor and a threshold it brightens the image with a gamma lookup table
 * and flags it as low light. Otherwise it returns the input bitmap unchanged. @Synchronized lets
 * only one thread run the detection at a time.
 */
package com.valdetra.datacapture.barinternal

import android.graphics.Bitmap
import android.util.Log
import com.valdetra.datacapture.model.LowLightResponse
import kotlin.math.pow
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

object LowLightDetector {

    @Synchronized
    fun detectLowLight(bitmap: Bitmap) : LowLightResponse? {

        val rgba = Mat()
        Utils.bitmapToMat(bitmap, rgba)
        Imgproc.cvtColor(rgba, rgba, Imgproc.COLOR_BGR2HLS)
        val totalBrightness: Scalar = Core.mean(rgba)
        // Index 1 of the HLS mean is the lightness channel, 0 to 255 for 8-bit images.
        val brightness = totalBrightness.`val`[1].toInt()
        rgba.release()

        Log.v("DarkEnvironmentUtils", "Is Low light Image : Brightness : $brightness")

        // Images with brightness 15 or less are given up on, so callers must handle the null.
        if (brightness <= 15) return null

        lateinit var modifiedBitmap : Bitmap

        // Brightness from 16 to 79 counts as low light.
        val isLowLight = brightness < 80
        if (isLowLight) {
            val source = Mat()
            val destination = Mat()

            Utils.bitmapToMat(bitmap, source)
            // gamma lookup table brightening dark images
            val lookUpTable = Mat(1, 256, CvType.CV_8U)
            val lookUpTableArray = ByteArray((lookUpTable.total() * lookUpTable.channels()).toInt())
            for (i in 0 until lookUpTable.cols()) {
                val a = i.toDouble() / 255.0
                val b = 0.4
                // With exponent 0.4 dark values rise most. For example, i=64 gives 255 * 0.251^0.4
                // ≈ 146, while 0 and 255 map to themselves.
                val x = 255.0 * a.pow(b)
                val y = x.toInt()
                // toByte wraps values above 127 to negative bytes, which keeps the same bit
                // pattern the CV_8U table reads as unsigned.
                lookUpTableArray[i] = y.toByte()
            }
            lookUpTable.put(0,0, lookUpTableArray)
            // The single-channel table is applied to every channel of the source.
            Core.LUT(source, lookUpTable, destination)

            // The brightened copy is RGB_565, so it has no alpha and less color depth than the
            // input.
            modifiedBitmap = Bitmap.createBitmap(
                destination.size().width.toInt(), destination.size().height.toInt(),
                Bitmap.Config.RGB_565
            )
            Utils.matToBitmap(destination, modifiedBitmap)
            source.release()
            destination.release()
            lookUpTable.release()
        } else{
            // This returns the caller's own bitmap, not a copy.
            modifiedBitmap = bitmap
        }
        return LowLightResponse(modifiedBitmap,isLowLight)
    }
}
