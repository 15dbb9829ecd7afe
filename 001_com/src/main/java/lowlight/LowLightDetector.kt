/*
 * Measures the mean lightness of a whole frame and, when it is dim but not near black, brightens a
 * crop with a gamma lookup table. Frames with brightness 15 or less give null. Otherwise the
 * LowLightResponse carries the unchanged crop when brightness is 80 or more, or a brightened
 * RGB_565 copy, together with the low-light flag. @Synchronized makes concurrent calls run one at
 * a time.
 */
package lowlight

import android.graphics.Bitmap
import com.valdetra.datacapture.model.LowLightResponse
import com.valdetra.datacapture.utils.ValdetraLog
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import kotlin.math.pow

object LowLightDetector {

    @Synchronized
    fun detect(cropBitmap: Bitmap, frameBitmap: Bitmap): LowLightResponse? {
        var outputBitmap: Bitmap?
        var brightness: Int

        val frameMat = Mat()
        Utils.bitmapToMat(frameBitmap, frameMat)
        // Brightness is the mean of the HLS lightness channel
        Imgproc.cvtColor(frameMat, frameMat, Imgproc.COLOR_BGR2HLS)
        // Index 1 of the per-channel mean is the lightness channel, on a 0 to 255 scale.
        brightness = Core.mean(frameMat).`val`[1].toInt()
        frameMat.release()

        ValdetraLog.v("DarkEnvironmentUtils", "Is Low light Image : Brightness : $brightness")
        val response: LowLightResponse?
        if (brightness > 15) {
            val isLowLightBitmap = brightness < 80
            outputBitmap = cropBitmap

            if (isLowLightBitmap) {
                val matIn = Mat()
                val matOut = Mat()
                Utils.bitmapToMat(cropBitmap, matIn)
                // Gamma-correction lookup table that brightens the dark crop
                val lut = Mat(1, 256, CvType.CV_8UC1)
                val tmpByte = ByteArray((lut.total() * lut.channels()).toInt())
                for (i in 0 until lut.cols()) {
                    val luminanceCorrectionValue = 0.4
                    val max: Int = 255
                    // An exponent below 1 lifts dark values while keeping 0 and 255 fixed, for
                    // example i = 64 maps to 146; bytes above 127 wrap negative but OpenCV reads
                    // them as unsigned 8-bit.
                    tmpByte[i] = (max * (i / max.toDouble()).pow(luminanceCorrectionValue)).toInt().toByte()
                }
                lut.put(0, 0, tmpByte)
                Core.LUT(matIn, lut, matOut)
                outputBitmap = Bitmap.createBitmap(matOut.size().width.toInt(), matOut.size().height.toInt(), Bitmap.Config.RGB_565)
                Utils.matToBitmap(matOut, outputBitmap)
                matIn.release()
                matOut.release()
                lut.release()

            }

            response = LowLightResponse(outputBitmap, isLowLightBitmap)

        } else {
            response = null
        }
        return response
    }
}
