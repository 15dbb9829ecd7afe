/*
 * Measures an image's average lightness and brightens only dim images with a gamma lookup table,
 * wrapping the result in a LowLightResponse. Images that are too dark yield null, and bright ones
 * come back unchanged with the flag false.
 */
package com.valdetra.datacapture.textinternal

import android.graphics.Bitmap
import com.valdetra.datacapture.model.LowLightResponse
import com.valdetra.datacapture.utils.ValdetraLog
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import kotlin.math.pow

object LowLightEnhancer {

    /**
     * Locking on the object makes concurrent calls run one at a time.
     */
    @Synchronized
    fun enhance(image: Bitmap): LowLightResponse? {
        val img = Mat()
        Utils.bitmapToMat(image, img)
        Imgproc.cvtColor(img, img, Imgproc.COLOR_BGR2HLS)

        // Channel 1 of an HLS image is lightness, so this is the mean lightness over all pixels,
        // truncated to an Int.
        val brightness: Int = Core.mean(img).`val`[1].toInt()
        img.release()
        ValdetraLog.v("DarkEnvironmentUtils" , "Is Low light Image : Brightness : $brightness")
        // Brightness 10 returns null, 50 is enhanced, and 120 returns the input with false.
        if (brightness <= 15) {
            return null
        }
        val isDarkEnvironment = brightness < 80
        if (!isDarkEnvironment) {
            return LowLightResponse(image, false)
        }


        //1: create seed pixel lookup table
        val lookUpTable = Mat(1, 256, CvType.CV_8U)
        val lutchannels = lookUpTable.channels()
        val lutbuffer = ByteArray((lutchannels * lookUpTable.total()).toInt())
        // A gamma below 1 lifts dark values while 0 and 255 stay fixed; for example, 64 maps to
        // 255·(64/255)^0.4 ≈ 146.
        var gamma = 0.4
        for (i in 0 until lookUpTable.cols()) {
            lutbuffer[i] = (255.0 * (i / 255.0).pow(gamma)).toInt().toByte()
        }
        lookUpTable.put(0, 0, lutbuffer)

        //2: load image
        val img_bgr = Mat()
        // The image is reloaded from the bitmap because the first Mat was converted to HLS and
        // released.
        Utils.bitmapToMat(image, img_bgr)

        //3: apply the lookup table
        val img_gamma = Mat()
        Core.LUT(img_bgr, lookUpTable, img_gamma)

        // The output bitmap is RGB_565, so it carries no alpha channel.
        val enhance_img = Bitmap.createBitmap(img_gamma.size().width.toInt(), img_gamma.size().height.toInt(), Bitmap.Config.RGB_565)
        Utils.matToBitmap(img_gamma, enhance_img)
        lookUpTable.release()
        img_bgr.release()
        img_gamma.release()

        return LowLightResponse(enhance_img, true)
    }

}
