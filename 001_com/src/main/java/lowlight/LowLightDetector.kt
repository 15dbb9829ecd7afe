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

    /**
     * Synchronized so concurrent callers never run the conversions at the same time.
     */
    @Synchronized
    fun detect(cropBitmap: Bitmap, frameBitmap: Bitmap): LowLightResponse? {
        var r: Bitmap?
        var bRound: Int

        val matVal = Mat()
        Utils.bitmapToMat(frameBitmap, matVal)
        // Brightness is the mean of the HLS lightness channel
        Imgproc.cvtColor(matVal, matVal, Imgproc.COLOR_BGR2HLS)
        // Index 1 of the mean is the L channel in HLS order, giving brightness on a 0–255 scale.
        bRound = Core.mean(matVal).`val`[1].toInt()
        matVal.release()

        ValdetraLog.v("DarkEnvironmentUtils", "Is Low light Image : Brightness : $bRound")
        val resultBitmap: LowLightResponse?
        if (bRound > 15) {
            val isLowLightBitmap = bRound < 80
            r = cropBitmap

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
                    // Gamma 0.4 lifts dark values most, e.g. i = 64 maps to 255 × (64/255)^0.4 ≈
                    // 146, while 0 and 255 stay fixed.
                    var tmpDouble = (max * (i / max.toDouble()).pow(luminanceCorrectionValue)).toInt().toByte()
                    tmpByte[i] = tmpDouble
                }
                lut.put(0, 0, tmpByte)
                Core.LUT(matIn, lut, matOut)
                // The brightened bitmap uses RGB_565, so any alpha in the crop is not carried
                // over.
                r = Bitmap.createBitmap(matOut.size().width.toInt(), matOut.size().height.toInt(), Bitmap.Config.RGB_565)
                Utils.matToBitmap(matOut, r)
                matIn.release()
                matOut.release()
                lut.release()

            }

            resultBitmap = LowLightResponse(r, isLowLightBitmap)

        } else {
            resultBitmap = null
        }
        return resultBitmap
    }
}
