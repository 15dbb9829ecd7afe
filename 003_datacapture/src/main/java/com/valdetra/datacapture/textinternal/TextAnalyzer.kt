/*
 * Turns camera frames into container-number scan results. analyze checks the encrypted
 * subscription licence, then drops blurred frames. It crops the capture window, enhances low-light
 * images and runs a YOLOv5 detector on a letterboxed copy. recognizeContainerText maps each
 * detection back onto the enhanced crop and classifies confident boxes as single characters. It
 * groups them into columns or rows by the vertical or horizontal config and hands the strings to
 * ContainerNumberParser. The constructor must run first: it fills the encrypted preferences that
 * decrypt and both models read, sets the capture percentages and draws the overlay.
 * licenseValidated carries the licence outcome across frames.
 */
package com.valdetra.datacapture.textinternal

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.ImageProxy
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.valdetra.datacapture.barinternal.BlurDetector
import com.valdetra.datacapture.barinternal.ImageTransforms
import com.valdetra.datacapture.config.TextCaptureConfig
import com.valdetra.datacapture.core.camera.ValdetraReader
import com.valdetra.datacapture.core.camera.analyze.Analyzer
import com.valdetra.datacapture.core.camera.manager.BeepManager
import com.valdetra.datacapture.model.subscription.SubscriptionResponse
import com.valdetra.datacapture.sftext.SFCameraView
import com.valdetra.datacapture.sftext.SFTextOverlay
import com.valdetra.datacapture.text.R
import com.valdetra.datacapture.utils.ValdetraLog
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

/**
 * Implements the frame Analyzer for text capture. Configuration comes from the constructor, and
 * analyze refreshes per-frame flags and the result callback on every call.
 */
class TextAnalyzer(
    mActivity: FragmentActivity,
    sfCameraView: SFCameraView,
    textCaptureConfig: TextCaptureConfig,
    VALDETRA_LICENSE_KEY: String
) :
    Analyzer<ValdetraReader.TextScanResult> {
    /**
     * Both lists get one entry per accepted character crop, in the same order, so index i in each
     * describes the same character. Gson serializes the whole object into the result string.
     */
    data class ContainerResult(
        val resultCharDetection: ArrayList<CharRecognizer.CharResult>,
        val resultChar: ArrayList<Pair<List<Int>, String>>
    )

    private var captureWidthPercent = 20
    private var captureHeightPercent = 80
    /**
     * Stores (height, width), height first, and analyze destructures it in that order. At
     * construction it starts as (80, 20) from the defaults above; init then replaces it.
     */
    private val capturePercentages = MutableLiveData<Pair<Int, Int>>().apply {
        value = Pair(getCaptureHeight(), getCaptureWidth())
    }
    private var cameraView: SFCameraView? = null
    private var activity: FragmentActivity? = null
    private var blurDetector: BlurDetector? = null
    private var beepManager: BeepManager? = null
    private val logTag = "TextAnalyzer"
    private var scanResultCallback: ValdetraReader.OnTextScanResultCallback? = null
    private var networkAvailable: Boolean = false
    private var continuousScan: Boolean = false
    private var performCaptureScan: Boolean = false

    private var topLeftColor: Int = 0
    private var topRightColor: Int = 0
    private var bottomLeftColor: Int = 0
    private var bottomRightColor: Int = 0
    private var borderCornersRounded: Boolean = false
    /**
     * Becomes true only after a frame passes every licence check. From then on, analyze skips the
     * check for all later frames.
     */
    private val licenseValidated = AtomicBoolean(false)

    /**
     * Each character crop is scaled into a square of this side before it is passed to
     * charRecognizer.
     */
    private val modelInputSize = 224
    private var charRecognizer: CharRecognizerBase? = null
    private lateinit var yolov5TFLiteDetector: Yolov5Detector
    private var textCaptureConfig: TextCaptureConfig = textCaptureConfig
    private lateinit var licenseSharedPreferences: SharedPreferences
    /**
     * decrypt reads the PBKDF2 password and salt under the first two names. The third holds the
     * model file key that init writes and then reads back for both models.
     */
    private val secretKeyPrefName = "SECRET_KEY_PREF_NAME"
    private val saltPrefName = "SALTVALUE_PREF_NAME"
    private val modelFileKeyPrefName = "MODEL_FILE_KEY_PREF_NAME"

    init {
        Size(1080, 1920)
        Executors.newSingleThreadExecutor()
        System.currentTimeMillis()
        continuousScan = true

        topLeftColor = Color.parseColor("#2256DE")
        topRightColor = Color.parseColor("#FF543E")
        bottomLeftColor = Color.parseColor("#FFAF4D")
        bottomRightColor = Color.parseColor("#3098F1")

        // The master key lives in the Android keystore and protects the preference file. That file
        // is named after the licence key, so each licence key gets its own store.
        val masterKey =
            MasterKey.Builder(mActivity!!, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
        licenseSharedPreferences = EncryptedSharedPreferences.create(
            mActivity!!,
            VALDETRA_LICENSE_KEY,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        val encryptionKey = "YOUR_MODEL_FILE_PASSWORD"
        // apply() writes to disk asynchronously, but it updates the in-memory map at once, so the
        // getString calls below already see this value.
        licenseSharedPreferences.edit().putString(modelFileKeyPrefName, encryptionKey).apply()
        // Every exception from detector setup, weight loading or model loading is swallowed here.
        // If the Yolov5Detector constructor itself throws, the lateinit field stays unset, and
        // detect in analyze then throws into analyze's catch.
        try {
            yolov5TFLiteDetector = Yolov5Detector()
            yolov5TFLiteDetector.setup()
            yolov5TFLiteDetector.loadWeights()
            val modelFileKey = licenseSharedPreferences.getString(modelFileKeyPrefName, "")
                .toString()
            yolov5TFLiteDetector.loadModel(mActivity, modelFileKey);
        } catch (_: Exception) {
        }

        // Vertical containers use 60% height and 80% width; every other config uses 90% and 20%.
        // analyze treats these numbers as the share of each side trimmed from the frame.
        if (textCaptureConfig == TextCaptureConfig.CONTAINER_VERTICAL) {
            captureHeightPercent = 60
            captureWidthPercent = 80
            capturePercentages.value = Pair(getCaptureHeight(), getCaptureWidth())
        } else {
            captureHeightPercent = 90
            captureWidthPercent= 20
            capturePercentages.value = Pair(getCaptureHeight(), getCaptureWidth())
        }

        // Corner colours and rounding from the camera view replace the defaults parsed above.
        borderCornersRounded = sfCameraView.isBorderCornersRounded()
        topLeftColor = sfCameraView.mTopLeftColor()
        topRightColor = sfCameraView.mTopRightColor()
        bottomLeftColor = sfCameraView.mBottomLeftColor()
        bottomRightColor = sfCameraView.mBottomRightColor()

        ValdetraLog.enable(false)
        // Custom percentages are only applied when neither dimension is set to 100
        if (sfCameraView.textCaptureHeightPercentage() != 100 && sfCameraView.textCaptureWidthPercentage() != 100) {
            captureHeightPercent = sfCameraView.textCaptureHeightPercentage()
            captureWidthPercent = sfCameraView.textCaptureWidthPercentage()
            capturePercentages.value = Pair(getCaptureHeight(), getCaptureWidth())
        }
        cameraView = sfCameraView
        this.activity = mActivity
        // The overlay must be drawn after any custom percentages are applied, so that it shows the
        // same values analyze crops with.
        SFTextOverlay.setTextCaptureOverlay(
            sfCameraView.surfaceView,
            captureHeightPercent,
            captureWidthPercent,
            topLeftColor,
            topRightColor,
            bottomLeftColor,
            bottomRightColor,
            borderCornersRounded
        )

        // A beep is enabled and vibration is disabled.
        beepManager = BeepManager(mActivity, R.raw.beep)
        beepManager!!.setVibrate(false)
        beepManager?.setPlayBeep(true)
        blurDetector = BlurDetector.create(mActivity)
        // The character classifier gets the same model key as the detector, read back from the
        // encrypted preferences.
        charRecognizer = CharRecognizer.create(
            mActivity, textCaptureConfig,
            licenseSharedPreferences.getString(modelFileKeyPrefName, "").toString()
        )
    }
    /**
     * Also called from the property initializer above, before init runs, so that first call
     * returns 80.
     */
    fun getCaptureHeight(): Int {
        return captureHeightPercent
    }
    fun getCaptureWidth(): Int {
        return captureWidthPercent
    }

/**
 * The let block always runs because the parameter is non-null. Nothing is shown if cameraView is
 * null. Callers post this to the UI thread because it touches the view.
 */
private fun showActivationFailed(
    textAnalyzer: TextAnalyzer
) {
    textAnalyzer?.let {
        it.cameraView?.setExpiredVisibility(
            true,
            "Error 19 - Device Activation Failed\n" +
                    "The device activation failed. " +
                    "Please connect to the Internet and restart the app.",
        )
    }
}

    /**
     * Shown on the UI thread when the decrypted subscription end date has passed.
     */
    private fun showLicenseExpired(
        textAnalyzer: TextAnalyzer
    ) {
        textAnalyzer?.let {
            it.cameraView?.setExpiredVisibility(
                true,
                "Error 13 - License Key Expired\n" +
                        "The license key validation failed. Your license " +
                        "key has expired, please log into your account at www.vendor-portal.example " +
                        "and request an extension or contact support through this contact form."
            )
        }
    }

    /**
     * Hides the error overlay once a frame has passed the licence checks.
     */
    private fun showValidLicense(
        textAnalyzer: TextAnalyzer
    ) {
        textAnalyzer?.let {
            it.cameraView?.setExpiredVisibility(
                false,
                "Valid License"
            )
        }
    }

    /**
     * Precondition: subscriptionResponse.message is non-null, otherwise !! throws on the UI
     * thread, outside analyze's try block.
     */
    private fun showSubscriptionError(
        textAnalyzer: TextAnalyzer,
        subscriptionResponse: SubscriptionResponse
    ){
        textAnalyzer?.let {
            it.cameraView?.setExpiredVisibility(
                true,
                subscriptionResponse.message!!
            )
        }
    }

    /**
     * Expects boxes in 416x416 letterbox coordinates; unpaddedShape is the scaled image's size
     * inside that square, and bitmap is the enhanced crop before letterboxing. Each box is
     * rewritten in place into bitmap coordinates. On each normal return the listener is called
     * once: onFailure for no boxes, no characters or no parsed number, otherwise onSuccess after
     * the callback.
     */
    fun recognizeContainerText(
        bitmap: Bitmap,
        detectedBoxes: List<DetectedBox>,
        unpaddedShape: org.opencv.core.Size,
        listener: Analyzer.OnAnalyzeListener,
        cameraUserConfig: ValdetraReader.CameraUserConfig
    ) {
        if (detectedBoxes.size < 1) {
            listener.onFailure()
            return
        }

        ValdetraLog.v(logTag,"Container Classification - Started")
        val crops = mutableListOf<Pair<RectF, Bitmap>>()
        val inverseMatrix = Matrix()
        // The forward transform scales the bitmap size down to the unpadded size. Its inverse
        // carries detector coordinates, with padding removed, back to bitmap pixels.
        ImageTransforms.createTransform(
            bitmap.width,
            bitmap.height,
            unpaddedShape.width.toInt(),
            unpaddedShape.height.toInt(),
            0
        ).invert(inverseMatrix)
        ArrayList<RectF>()

        detectedBoxes.forEach {
            // Remove the padding around the 416x416 detector input
            val box = it.box
            // Example: with an unpadded height of 234, the vertical padding is (416 - 234) / 2 =
            // 91, so a box top of 100 becomes 9. The width works the same way.
            val left = (box.left - (416 - unpaddedShape.width) / 2).toFloat()
            val top = (box.top - (416 - unpaddedShape.height) / 2).toFloat()
            val right = (box.right - (416 - unpaddedShape.width) / 2).toFloat()
            val bottom = (box.bottom - (416 - unpaddedShape.height) / 2).toFloat()

            // Non-positive left and top clamp to 0. A non-positive right or bottom is replaced by
            // the full unpadded width or height. Values past the image edge are not clamped here.
            val newLeft = if (left > 0) left else 0f
            val newTop = if (top > 0) top else 0f
            val newRight = if (right > 0) right else unpaddedShape.width.toFloat()
            val newBottom = if (bottom > 0) bottom else unpaddedShape.height.toFloat()

            box.left = newLeft
            box.top = newTop
            box.right = newRight
            box.bottom = newBottom
            // A copy is mapped so the stored box and the crop rectangle both end up in bitmap
            // coordinates.
            val finalBox = RectF(it.box)
            inverseMatrix.mapRect(finalBox)
            it.box = finalBox

            // Only detections with confidence of at least 0.4 are cropped. A rectangle that
            // reaches outside the bitmap makes createBitmap throw; the catch then skips that box.
            if (it.confidence >= 0.4f) {
                try {
                    val croppedBitmap = Bitmap.createBitmap(
                        bitmap,
                        finalBox.left.toInt(),
                        finalBox.top.toInt(),
                        finalBox.width().toInt(),
                        finalBox.height().toInt()
                    )
                    crops.add(Pair(finalBox, croppedBitmap))
                } catch (e: kotlin.Exception) {
                    e.printStackTrace()
                }
            }
        }

        val containerBoxes = ArrayList<Pair<List<Int>, String>>()
        val charDetections = ArrayList<CharRecognizer.CharResult>()
        crops.forEach {
            // The transform scales the crop onto a 224x224 canvas, which is the classifier's
            // input.
            val matrix = ImageTransforms.createTransform(
                it.second.width,
                it.second.height, modelInputSize, modelInputSize, 0
            )
            val inverseMatrix = Matrix()
            matrix.invert(inverseMatrix)

            val processedBitmap =
                Bitmap.createBitmap(modelInputSize, modelInputSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(processedBitmap)
            canvas.drawBitmap(it.second, matrix, null)
            val recognitions =charRecognizer!!.recognize(processedBitmap)
            // Only the top recognition is kept, and only when its text is one character. Its box
            // is stored as integer [left, top, right, bottom] in bitmap pixels.
            if (recognitions.size > 0) {
                val box = it.first
                if (recognitions[0].text.length == 1) {
                    containerBoxes.add(
                        Pair(
                            listOf(
                                box.left.toInt(),
                                box.top.toInt(),
                                box.right.toInt(),
                                box.bottom.toInt()
                            ), recognitions[0].text
                        )
                    )
                    charDetections.add(recognitions[0])
                }
            }
        }

        val containerResult = ContainerResult(charDetections, containerBoxes)
        ValdetraLog.v(logTag, "Container Classification - Completed ${containerResult}")
        // An empty result ends the frame. Because both lists have the same length, passing this
        // check also guarantees that containerData is non-empty, so the median index and averages
        // below never see an empty list.
        if (containerResult.resultCharDetection.size < 1) {
            listener.onFailure()
            return
        }

        ValdetraLog.v(logTag, "Container Result Postprocessing - Started")
        var containerText = ""
        val containerData = containerResult.resultChar
        data class Box(val coordinates: List<Int>, val text: String)
        // Vertical text stands in columns, so characters are clustered by left x. A new column
        // starts when a box's x is more than half the median width from the previous box's x.
        // Example: widths [20, 22, 24] give tolerance 11, so x values 100, 105, 140 form {100,
        // 105} and {140}.
        if (textCaptureConfig == TextCaptureConfig.CONTAINER_VERTICAL) {
            val boxes = containerData.map {
                Box(it.first, it.second)
            }
            val widths = boxes.map { it.coordinates[2] - it.coordinates[0] }.sorted()
            /**
             * size / 2 picks the upper middle value for even counts, and the halving is integer
             * division.
             */
            val tolerance = widths[widths.size / 2] / 2

            val sortedBoxes = boxes.sortedWith(compareBy { it.coordinates[0] })
            val groups = mutableListOf<MutableList<Box>>()
            var currentGroup = mutableListOf<Box>()
            var lastX: Int? = null

            for (box in sortedBoxes) {
                // Each box is compared with the previous box, not with the column's first box, so
                // a slow drift in x can chain into one column.
                if (lastX == null || abs(box.coordinates[0] - lastX) <= tolerance) {
                    currentGroup.add(box)
                } else {
                    groups.add(currentGroup)
                    currentGroup = mutableListOf(box)
                }
                lastX = box.coordinates[0]
            }
            if (currentGroup.isNotEmpty()) {
                groups.add(currentGroup)
            }

            val extractedRows = mutableListOf<String>()
            for (group in groups) {
                // Each column is read top to bottom by its y coordinate.
                val sortedGroup = group.sortedWith(compareBy { it.coordinates[1] })
                val row = sortedGroup.joinToString("") { it.text }
                extractedRows.add(row)
            }

            /**
             * The candidate strings go through the parser's filter and then its recogniser. An
             * empty containerText is treated as a miss further down.
             */
            val filteredRows = ContainerNumberParser.filterCandidates(extractedRows)
            containerText = ContainerNumberParser.recognizeContainerNumber(filteredRows)
        } else {
            val boxes = containerData.map {
                Box(it.first, it.second)
            }
            val heights = boxes.map { it.coordinates[3] - it.coordinates[1] }.sorted()
            val tolerance = heights[heights.size / 2] / 2

            val sortedBoxes = boxes.sortedWith(compareBy { it.coordinates[1] })
            val groups = mutableListOf<MutableList<Box>>()
            var currentGroup = mutableListOf<Box>()
            var lastY: Int? = null

            for (box in sortedBoxes) {
                if (lastY == null || abs(box.coordinates[1] - lastY) <= tolerance) {
                    currentGroup.add(box)
                } else {
                    groups.add(currentGroup)
                    currentGroup = mutableListOf(box)
                }
                lastY = box.coordinates[1]
            }
            if (currentGroup.isNotEmpty()) {
                groups.add(currentGroup)
            }

            val extractedRows = mutableListOf<String>()
            for (group in groups) {
                val sortedGroup = group.sortedWith(compareBy { it.coordinates[0] })
                val row = sortedGroup.joinToString("") { it.text }
                extractedRows.add(row)
            }

            val filteredRows = ContainerNumberParser.filterCandidates(extractedRows)
            containerText = ContainerNumberParser.recognizeContainerNumber(filteredRows)
        }

        ValdetraLog.v(logTag, "Container Result Postprocessing - Completed ${containerText}")
        var topTextResult = ""
        var bottomTextResult = ""
        // A second reading of the same characters, split at the integer average of the left x
        // values. The left half is read column by column, top to bottom. The right half is read
        // column by column, bottom to top.
        if (textCaptureConfig == TextCaptureConfig.CONTAINER_VERTICAL) {
            val averageX = containerData.sumOf { it.first[0] } / containerData.size

            val leftTexts = mutableListOf<Pair<List<Int>, String>>()
            val rightTexts = mutableListOf<Pair<List<Int>, String>>()
            for (data in containerData) {
                val point = data.first
                if (point[0] < averageX) {
                    leftTexts.add(data)
                } else {
                    rightTexts.add(data)
                }
            }
            val sortedLeft = leftTexts.sortedWith(compareBy({ it.first[0] }, { it.first[1] }))
            val sortedRight = rightTexts.sortedWith(compareBy({ it.first[0] }, { -it.first[1] }))
            topTextResult = sortedLeft.joinToString("") { it.second }
            bottomTextResult = sortedRight.joinToString("") { it.second }
        } else {
            // Horizontal case: split at the average top y. The upper half is read by y, then left
            // to right. The lower half is read by y, then right to left.
            val averageY = containerData.sumOf { it.first[1] } / containerData.size
            val topTexts = mutableListOf<Pair<List<Int>, String>>()
            val bottomTexts = mutableListOf<Pair<List<Int>, String>>()

            for (data in containerData) {
                val point = data.first
                if (point[1] < averageY) topTexts.add(data)
                else bottomTexts.add(data)
            }
            val sortedTop = topTexts.sortedWith(compareBy({ it.first[1] }, { it.first[0] }))
            val sortedBottom =
                bottomTexts.sortedWith(compareBy({ it.first[1] }, { -it.first[0] }))

            topTextResult = sortedTop.joinToString("") { it.second }
            bottomTextResult = sortedBottom.joinToString("") { it.second }
        }

        // An empty parser result fails the frame, even if characters were found.
        if (containerText == ""){
            listener.onFailure()
        } else {
            val result = Gson().toJson(containerResult)
            var confidenceTotal = 0f
            for (charResult in containerResult.resultCharDetection) {
                confidenceTotal += charResult.confidence
            }
            // Example: character confidences 0.9 and 0.7 average to 0.8. The divisor is at least 1
            // because of the earlier empty check.
            val averageConfidence = confidenceTotal / containerResult.resultCharDetection.size
            // The top and bottom readings are joined into one string. If no callback was passed to
            // analyze, no result is delivered but the listener still gets onSuccess.
            scanResultCallback?.onScanResultSuccess(
                ValdetraReader.TextScanResult(containerText, bitmap, result, averageConfidence, topTextResult+bottomTextResult, cameraUserConfig.latitudeObj, cameraUserConfig.longitudeObj)
            )
            listener.onSuccess("Success")
        }
    }

    /**
     * Derives a 256-bit AES key with PBKDF2-HMAC-SHA256 over 65536 iterations, using the password
     * and salt stored in the encrypted preferences. It then Base64-decodes the input and decrypts
     * it with AES/CBC/PKCS5. It returns null only for the crypto exceptions listed; other
     * exceptions, such as malformed Base64, reach the caller.
     */
    @SuppressLint("NewApi")
    fun decrypt(input: String): String? {
        try {
            val iv = byteArrayOf(0, 0, 0, 0, 0, 0,0,0, 0, 0, 0, 0, 0, 0,0,0)
            val ivSpec = IvParameterSpec(iv)

            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            val spec = PBEKeySpec(licenseSharedPreferences.getString(secretKeyPrefName, "").toString().toCharArray(),
                licenseSharedPreferences.getString(saltPrefName, "").toString().toByteArray(Charsets.UTF_8), 65536, 256)
            val tmp = factory.generateSecret(spec)
            val secretKey = SecretKeySpec(tmp.encoded, "AES")

            val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
            return String(cipher.doFinal(Base64.getDecoder().decode(input)))
        } catch (e: InvalidAlgorithmParameterException) {
            System.out.println("Error occured during decryption: $e")
        } catch (e: InvalidKeyException) {
            System.out.println("Error occured during decryption: $e")
        } catch (e: NoSuchAlgorithmException) {
            System.out.println("Error occured during decryption: $e")
        } catch (e: InvalidKeySpecException) {
            System.out.println("Error occured during decryption: $e")
        } catch (e: BadPaddingException) {
            System.out.println("Error occured during decryption: $e")
        } catch (e: IllegalBlockSizeException) {
            System.out.println("Error occured during decryption: $e")
        } catch (e: NoSuchPaddingException) {
            System.out.println("Error occured during decryption: $e")
        }
        return null
    }

    /**
     * The order per frame is: refresh the mode flags, check the licence until it passes, require a
     * scan mode, and reject blurred frames. Then crop to the capture window, enhance, letterbox,
     * detect, and recognise.
     */
    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(
        imageProxy: ImageProxy,
        mCamera: Camera,
        cameraUserConfig: ValdetraReader.CameraUserConfig,
        listener: Analyzer.OnAnalyzeListener,
        callback: Any?
    ) {
        try {
            networkAvailable = cameraUserConfig.isNetworkAvailable
            continuousScan = cameraUserConfig.isContinuousScan
            performCaptureScan = cameraUserConfig.isPerformCaptureScan
            ValdetraLog.v(logTag, "--------------------------------------")
            // An empty licenceInfo means there is nothing to check. Offline, the activation error
            // is shown and reported. Online, "InProgress" is reported and nothing is shown.
            if (!licenseValidated.get()) {
                ValdetraLog.v(logTag, "License Checking - Started")
                val licenseInfo = cameraUserConfig.licenseInfo
                if (licenseInfo.length == 0 && !networkAvailable){
                    activity?.runOnUiThread {
                        showActivationFailed(this)
                    }
                    listener.onLicenseFailed("Error 19 - Device Activation Failed\n" +
                            "The device activation failed. " +
                            "Please connect to the Internet and restart the app.")
                    return
                } else if (licenseInfo.length == 0 && networkAvailable){
                    listener.onLicenseFailed("InProgress")
                    return
                }

                // If decrypt returns null, Gson's fromJson yields null and the !! throws. The
                // outer catch absorbs that, the listener is not called, and the check runs again
                // on the next frame.
                val decryptedValue = decrypt(licenseInfo)
                val subscriptionResponse = Gson().fromJson(decryptedValue, SubscriptionResponse::class.java)
                if (subscriptionResponse!!.result == null){
                    activity?.runOnUiThread {
                        showSubscriptionError(this, subscriptionResponse)
                    }
                    listener.onLicenseFailed(subscriptionResponse.message!!)
                    return
                }
                // The pattern has no zone, so the end date is parsed in the device's default time
                // zone. If the end date is missing, after(null) throws into the outer catch.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                val curDate = Date(System.currentTimeMillis())
                val strSubscriptionEndDate = subscriptionResponse.result?.subscriptionEndDate
                val subscriptionEndDate = strSubscriptionEndDate?.let { dateFormat.parse(it) }
                if (curDate.after(subscriptionEndDate)) {
                    activity?.runOnUiThread {
                        showLicenseExpired(this)
                    }
                    listener.onLicenseFailed("Error 13 - License Key Expired\n" +
                            "The license key validation failed. Your license " +
                            "key has expired, please log into your account at www.vendor-portal.example " +
                            "and request an extension or contact support through this contact form.")
                    return
                }
                activity?.runOnUiThread {
                    showValidLicense(this)
                }
                // Set only after every check has passed, so a failure on any path leaves the check
                // active for the next frame.
                licenseValidated.set(true)
            }

            // With neither continuous nor capture scanning enabled, the frame is rejected before
            // any image work.
            if (!continuousScan && !performCaptureScan) {
                listener.onFailure()
                return
            }

            val rotation = imageProxy.imageInfo.rotationDegrees
            val imageHeight = imageProxy.height
            val imageWidth = imageProxy.width
            cameraUserConfig.selectedResolution
            // Integer division: 1920 / 1080 gives 1, so only frames at least four times as wide as
            // they are tall reach the wide-frame branch below.
            val sourceRatio = imageWidth / imageHeight

            // The callback is refreshed every frame. A non-null object of another type throws a
            // ClassCastException into the outer catch.
            scanResultCallback = callback as ValdetraReader.OnTextScanResultCallback?
            val mediaImage = imageProxy.image!!
            val bitmap = ImageProcessor.imageToBitmap(mediaImage)
            ValdetraLog.v(logTag, "Blur Detection - Started")
            val blurDetectionResult = blurDetector?.classify(bitmap, rotation)
            ValdetraLog.v(logTag, "Blur Detection - Completed ${blurDetectionResult!![0].label}")
            // Only frames whose first label is "sharp", compared case-insensitively, go on.
            if (!blurDetectionResult[0].label.equals("sharp", true)) {
                listener.onFailure()
                return
            }

            val cropRect = Rect(0, 0, imageWidth, imageHeight)
            // Example: a height percentage of 90 becomes 45 for that frame only; the stored value
            // is unchanged.
            var currentPercentages = capturePercentages.value!!
            if (sourceRatio > 3) {
                // Very wide frames: halve the height percentage for this frame
                currentPercentages = Pair(currentPercentages.first / 2, currentPercentages.second)
            }
            val (heightPercent, widthPercent) = currentPercentages
            // At 90 or 270 degrees the buffer is sideways to the display, so the height percentage
            // trims the buffer's width and the width percentage trims its height.
            val (horizontalFraction, verticalFraction) = if (rotation != 90 && rotation != 270) {
                Pair(widthPercent / 100.0f, heightPercent / 100.0f)
            } else {
                Pair(heightPercent / 100.0f, widthPercent / 100.0f)
            }
            // Each side is trimmed by half the fraction, so the fraction is the share removed.
            // Example: a 1920x1080 buffer at 90 degrees with (90, 20) insets 864 per side
            // horizontally and 108 vertically. That leaves a 192x864 rectangle, which
            // rotateAndCrop then rotates.
            cropRect.inset(
                (imageWidth * horizontalFraction / 2).toInt(),
                (imageHeight * verticalFraction / 2).toInt()
            )
            val croppedBitmap = ImageProcessor.rotateAndCrop(bitmap, rotation, cropRect)
            ValdetraLog.v(logTag, "Checking Low Light and image updated - Started")
            val enhancerResult = LowLightEnhancer.enhance(croppedBitmap)
            ValdetraLog.v(logTag, "Checking Low Light and image updated - Completed ${enhancerResult?.isLowLight}")
            // Without an enhanced image, capture mode reports "Scan Failed!" to the callback and
            // tells the listener the capture has ended. onFailure follows in both modes.
            if (enhancerResult == null) {
                if (performCaptureScan) {
                    scanResultCallback?.onScanResultFailure("Scan Failed!")
                    listener.onPerformCaptureScan()
                }
                listener.onFailure()
                return
            }

            // Recognition crops from the enhanced, un-letterboxed image. The letterboxed copy only
            // feeds the detector, and its boxes are mapped back through unpaddedShape.
            val bitmapSource = enhancerResult.bitmap
            val letterbox = LetterboxResizer.letterbox(enhancerResult.bitmap)
            val letterboxedBitmap = letterbox.processBitmap

            ValdetraLog.v(logTag, "Container Detection yolov5 - Started")
            val detectedBoxes = yolov5TFLiteDetector.detect(letterboxedBitmap)
            ValdetraLog.v(logTag, "Container Detection yolov5 - Completed ${detectedBoxes}")
            recognizeContainerText(bitmapSource, detectedBoxes, letterbox.unpaddedShape, listener, cameraUserConfig)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
