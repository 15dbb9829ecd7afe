/*
 * Runs a licensed text-capture pipeline on camera frames. IdCardTextAnalyzer checks a stored
 * license once, then for each frame it rejects blurred images, crops the frame to a capture
 * window, enhances it for low light, detects text boxes and recognises the text in each box.
 * analyze is the entry point: it gates on the license and the scan flags, builds the cropped
 * bitmap and hands the detections to processRecognizedText. That method maps boxes back, crops and
 * recognises each one, and reports through the OnTextScanResultCallback passed as analyze's last
 * argument. The constructor must run first, because it fills the encrypted preferences, draws the
 * overlay and creates the detection and recognition models, and licenseVerified is the only field
 * that keeps a verdict across frames.
 */
package com.valdetra.datacapture.textinternal

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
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
import com.valdetra.datacapture.core.camera.analyze.Analyzer.OnAnalyzeListener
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
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import javax.crypto.SecretKeyFactory

/**
 * Constructing the analyzer copies the camera view's overlay settings and percentages, writes to
 * and reads from an EncryptedSharedPreferences file named after VALDETRA_LICENSE_KEY, and loads
 * both models.
 */
class IdCardTextAnalyzer(
    mActivity: FragmentActivity,
    sfCameraView: SFCameraView,
    textCaptureConfig: TextCaptureConfig,
    VALDETRA_LICENSE_KEY: String
) : Analyzer<ValdetraReader.TextScanResult> {


    /**
     * Default capture percentages, 20 for width and 90 for height, kept when the camera view
     * reports 100 for either value. In analyze each value sets how much of its axis is trimmed: a
     * value of 20 removes 10% from each side.
     */
    private var captureWidthPercent: Int = 20
    /**
     * Holds the capture percentages as (height, width); analyze reads it on every frame, so the
     * pair order must stay height first.
     */
    var captureSize: MutableLiveData<Pair<Int, Int>>
    private var captureHeightPercent: Int = 90
    private var cameraView: SFCameraView? = null
    private var activity: FragmentActivity? = null
    private var blurDetector: BlurDetector? = null
    private var beepManager: BeepManager? = null
    private val logTag = "SFIDCardScannerAnalyzer"
    private var scanResultCallback: ValdetraReader.OnTextScanResultCallback? = null

    /**
     * Overwritten from CameraUserConfig at the start of every analyze call; networkAvailable
     * chooses between the activation error and the in-progress reply when no license is present.
     */
    private var networkAvailable = false
    private var continuousScan = true
    private var performCaptureScan = false

    /**
     * Overlay corner colours; init replaces these defaults with the camera view's colours before
     * the overlay is drawn.
     */
    private var topLeftColor = Color.parseColor("#2256DE")
    private var topRightColor = Color.parseColor("#FF543E")
    private var bottomLeftColor = Color.parseColor("#FFAF4D")
    private var bottomRightColor = Color.parseColor("#3098F1")
    private var borderCornersRounded = false

    /**
     * Set only after a license decrypts, parses and has an end date that has not passed; once it
     * is true, analyze skips license checking on later frames. Every failure path leaves it false,
     * so the check repeats on the next frame.
     */
    private val licenseVerified = AtomicBoolean(false)
    private val executorService = Executors.newSingleThreadExecutor()

    val inputSize = 416 // Text detection input size
    private val patchSize = 224 // This is for Text Recognizer
    /**
     * Preference keys whose stored values are the password and salt from which decryptLicense
     * derives its AES key.
     */
    private val secretKeyPrefName = "SECRET_KEY_PREF_NAME"
    private val saltValuePrefName = "SALTVALUE_PREF_NAME"
    private lateinit var licensePrefs: SharedPreferences
    private var textRecognitionModel: TextRecognitionModel? = null
    private var ocrEngine: OcrEngine? = null

    init {
        val startTime = System.currentTimeMillis()

        val previewSize = Size(1080, 1920)
        captureSize = MutableLiveData()
        // Publishes the defaults (90, 20) first, so captureSize.value is non-null even when the
        // camera view's percentages are not taken.
        captureSize.value = Pair(getCaptureHeightPercent(), getCaptureWidthPercent())

        val MODEL_FILE_KEY = "MODEL_FILE_KEY_PREF_NAME"
        val MODEL_FILE_VALUE = "YOUR_MODEL_FILE_PASSWORD"
        borderCornersRounded = sfCameraView.isBorderCornersRounded()
        topLeftColor = sfCameraView.mTopLeftColor()
        topRightColor = sfCameraView.mTopRightColor()
        bottomLeftColor = sfCameraView.mBottomLeftColor()
        bottomRightColor = sfCameraView.mBottomRightColor()

        val masterKey = MasterKey.Builder(mActivity, "_androidx_security_master_key_")
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        licensePrefs = EncryptedSharedPreferences.create(
            mActivity,
            VALDETRA_LICENSE_KEY,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        // The model-file string is written on every construction; apply updates the in-memory
        // preferences at once, so the getString calls below already see the value even though the
        // disk write is asynchronous.
        val modelFileKeyValueEditor: SharedPreferences.Editor = licensePrefs.edit()
        modelFileKeyValueEditor.putString(MODEL_FILE_KEY, MODEL_FILE_VALUE)
        modelFileKeyValueEditor.apply()

        ValdetraLog.enable(false)

        // Use the camera view's capture percentages unless one of them is 100
        if (sfCameraView.textCaptureHeightPercentage() != 100 && sfCameraView.textCaptureWidthPercentage() != 100) {
            captureHeightPercent = sfCameraView.textCaptureHeightPercentage()
            captureWidthPercent = sfCameraView.textCaptureWidthPercentage()
            captureSize = MutableLiveData()
            captureSize.value = Pair(getCaptureHeightPercent(), getCaptureWidthPercent())
        }

        cameraView = sfCameraView
        activity = mActivity
        // The overlay receives the same percentage values that analyze later uses for cropping, so
        // changing one without the other makes the drawn window and the cropped area disagree.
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
        beepManager = BeepManager(mActivity, R.raw.beep)
        beepManager!!.setVibrate(false)
        beepManager?.setPlayBeep(true)
        blurDetector = BlurDetector.create(mActivity)

        val assetManager = mActivity.assets
        // The same stored string is passed both here and to TextRecognizer.create below.
        val tireDetModel = ModelAssembler.prepareModel(
            mActivity,
            ModelAssembler.ModelType.TIRE_DET,
            licensePrefs.getString(MODEL_FILE_KEY, "").toString()
        )
        // ocrEngine returns boxes that processRecognizedText treats as lying in inputSize space;
        // textRecognitionModel reads one patchSize crop at a time.
        ocrEngine = OcrEngine.create(assetManager, tireDetModel)
        textRecognitionModel = TextRecognizer.create(mActivity, textCaptureConfig, licensePrefs.getString(MODEL_FILE_KEY, "").toString())
    }

    private fun getCaptureWidthPercent(): Int {
        return captureWidthPercent
    }

    private fun getCaptureHeightPercent(): Int {
        return captureHeightPercent
    }

    /**
     * Turns detected boxes into the final result and ends every early exit with
     * listener.onFailure; only a non-empty joined text reaches the scan callback and then
     * onSuccess.
     */
    private fun processRecognizedText(
        bitmap: Bitmap,
        tireBoxes: List<TextDetection.TextBox>,
        listener: OnAnalyzeListener
    ) {
        if (tireBoxes.size < 1) {
            listener.onFailure()
            return
        }
        // Sorts in place by ascending order field, so the joined text follows box order; the list
        // passed in is mutated.
        Collections.sort<TextDetection.TextBox>(tireBoxes, ResultOrderComparator())

        // Let's remap the box coordinate on the input image and extract the tires.
        val origWidth = bitmap.width
        val origHeight = bitmap.height
        // createTransform maps bitmap pixels into the inputSize square used for detection, and its
        // inverse takes the detected boxes back to bitmap coordinates.
        val resizeM = ImageTransforms.createTransform(origWidth, origHeight, inputSize, inputSize, 0)
        val cropToOrigM = Matrix()
        resizeM.invert(cropToOrigM)

        val tireBitmaps = arrayListOf<Bitmap>()
        for (tireBox in tireBoxes) {
            val origBox = tireBox.boundingBox()
            // mapRect rewrites origBox in place; mappedBox is set on every box, including those
            // below the 0.4 confidence cut-off that are never cropped.
            cropToOrigM.mapRect(origBox)
            tireBox.mappedBox = origBox
            if (tireBox.confidence >= 0.4f) {
                // Coordinates are truncated to Int. Bitmap.createBitmap requires the rectangle to
                // lie inside bitmap with positive size, otherwise it throws, and analyze's
                // catch-all then ends the frame without a listener call.
                tireBitmaps.add(
                    Bitmap.createBitmap(
                        bitmap,
                        origBox.left.toInt(),
                        origBox.top.toInt(),
                        origBox.width().toInt(),
                        origBox.height().toInt()
                    )
                )
            }
        }

        // Find out what the tires say.
        val texts = arrayListOf<TextRecognizer.RecognizedText>()
        for (tireBitmap in tireBitmaps) {
            val tireWidth = tireBitmap.width
            val tireHeight = tireBitmap.height
            val resizeTreadPatchM =
                ImageTransforms.createTransform(tireWidth, tireHeight, patchSize, patchSize, 0)
            val treadPatchToCropM = Matrix()
            resizeTreadPatchM.invert(treadPatchToCropM)
            // Each crop is scaled into a fresh ARGB_8888 square through createTransform, so the
            // recognizer always gets patchSize by patchSize input whatever the box shape.
            val resizedTireBitmap =
                Bitmap.createBitmap(patchSize, patchSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(resizedTireBitmap)
            canvas.drawBitmap(tireBitmap, resizeTreadPatchM, null)
            val recognition = textRecognitionModel!!.recognize(resizedTireBitmap)
            // Only the first recognition per crop is kept; crops with none add nothing, so texts
            // can be shorter than tireBitmaps.
            if (recognition.size > 0) {
                texts.add(recognition[0])
            }
        }
        if (texts.size < 1) {
            listener.onFailure()
            return
        }

        // Join the single-character recognitions
        var tireText = ""
        // Only recognitions exactly one character long join the output, in sorted box order:
        // recognitions "A", "BC" and "7" give "A7".
        for (text in texts) {

            if (text.text.length == 1)
                tireText += text.text

        }
        if (tireText.isEmpty()) {
            listener.onFailure()
            return
        }
        var totalConfidence = 0f
        // The average runs over every entry in texts, including the multi-character ones left out
        // of the joined text: confidences 0.9, 0.5 and 0.7 give 0.7.
        for (text in texts) {
            totalConfidence += text.confidence
        }
        val confidence = totalConfidence / texts.size
        // rawtext carries all recognitions as JSON, including those the joined text dropped; image
        // is the enhanced crop passed in, not the full camera frame.
        scanResultCallback?.onScanResultSuccess(
            ValdetraReader.TextScanResult(
                text = tireText,
                image = bitmap,
                rawtext = Gson().toJson(texts),
                confidence = confidence
            )
        )

        listener.onSuccess("Success")
    }

    /**
     * Decrypts a Base64 license with AES/CBC/PKCS5PADDING, using a key from PBKDF2WithHmacSHA256
     * over the stored password and salt with 65536 iterations and 256 bits. It returns the UTF-8
     * plaintext, or null after printing one of the seven caught exceptions. Other exceptions, such
     * as IllegalArgumentException from invalid Base64, propagate to analyze's catch-all.
     */
    @SuppressLint("NewApi")
    private fun decryptLicense(strToDecrypt: String?): String? {
        try {
            val iv = ByteArray(16)
            val ivspec = IvParameterSpec(iv)

            val factory: SecretKeyFactory =
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            val spec = PBEKeySpec(
                licensePrefs.getString(secretKeyPrefName, "").toString().toCharArray(),
                licensePrefs.getString(saltValuePrefName, "").toString().toByteArray(Charsets.UTF_8),
                65536,
                256
            )

            val tmp: SecretKey = factory.generateSecret(spec)
            val secretKey: SecretKey = SecretKeySpec(tmp.encoded, "AES")

            val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey,
                ivspec
            )
            return String(
                cipher.doFinal(Base64.getDecoder().decode(strToDecrypt)),
                Charsets.UTF_8
            )
        } catch (e: InvalidAlgorithmParameterException) {
            println("Error occured during decryption: $e")
        } catch (e: InvalidKeyException) {
            println("Error occured during decryption: $e")
        } catch (e: NoSuchAlgorithmException) {
            println("Error occured during decryption: $e")
        } catch (e: InvalidKeySpecException) {
            println("Error occured during decryption: $e")
        } catch (e: BadPaddingException) {
            println("Error occured during decryption: $e")
        } catch (e: IllegalBlockSizeException) {
            println("Error occured during decryption: $e")
        } catch (e: NoSuchPaddingException) {
            println("Error occured during decryption: $e")
        }
        return null
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(
        imageProxy: ImageProxy,
        mCamera: Camera,
        cameraUserConfig: ValdetraReader.CameraUserConfig,
        listener: OnAnalyzeListener,
        callback: Any?
    ) {
        try {
            networkAvailable = cameraUserConfig.isNetworkAvailable
            continuousScan = cameraUserConfig.isContinuousScan
            performCaptureScan = cameraUserConfig.isPerformCaptureScan

            ValdetraLog.v(logTag, "License Checking - Started")
            if (!licenseVerified.get()) {
                val license = cameraUserConfig.licenseInfo
                // With an empty license and no network, the activation error is shown and
                // reported; with network present the listener only gets "InProgress". Neither
                // branch sets licenseVerified, so the next frame checks again.
                if (license.isEmpty() && !networkAvailable) {
                    // View changes are posted with runOnUiThread, so the listener call that
                    // follows can run before the view has been updated.
                    activity?.runOnUiThread {
                        showDeviceActivationError(
                            this
                        )
                    }
                    listener.onLicenseFailed("Error 19 - Device Activation Failed\nThe device activation failed. Please connect to the Internet and restart the app.")
                    return
                } else if (license.isEmpty() && networkAvailable) {
                    listener.onLicenseFailed("InProgress")
                    return
                }
                val strDecryptedLicense = decryptLicense(license)
                val subscriptionResponse: SubscriptionResponse =
                    Gson().fromJson(strDecryptedLicense, SubscriptionResponse::class.java)
                // A parsed response without result counts as a failed subscription: its message is
                // shown and reported, and message is asserted non-null with !!.
                if (subscriptionResponse.result == null) {
                    activity?.runOnUiThread {
                        showSubscriptionMessage(
                            this,
                            subscriptionResponse
                        )
                    }
                    listener.onLicenseFailed(subscriptionResponse.message!!)
                    return
                } else {
                    // SimpleDateFormat parses in the device's default time zone; an end date in
                    // any other layout throws ParseException, which the catch-all absorbs.
                    val simpleDateFormat: DateFormat =
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                    val subscriptionEndDate: Date =
                        simpleDateFormat.parse(subscriptionResponse.result!!.subscriptionEndDate!!)
                    val now = Date(System.currentTimeMillis())
                    // The license stays valid up to and including the end instant, because after
                    // is strict. Once it has expired, the error is shown and reported on every
                    // frame.
                    if (now.after(subscriptionEndDate)) {
                        activity?.runOnUiThread {
                            showLicenseExpiredError(
                                this
                            )
                        }
                        listener.onLicenseFailed("Error 13 - License Key Expired\nThe license key validation failed. Your license key has expired, please log into your account at www.vendor.example and request an extension or contact support through this contact form.")
                        return
                    } else {
                        // Only this branch sets licenseVerified and hides the expiry message.
                        activity?.runOnUiThread { showValidLicense(this) }
                        licenseVerified.set(true)
                    }
                }
            }
            // With neither continuous nor capture scanning on, frames are dropped after the
            // license gate, so licensing still runs while scanning is idle.
            if (!continuousScan && !performCaptureScan) {
                listener.onFailure()
                return
            }
            // Get the Camera orientation
            val orientation = imageProxy.imageInfo.rotationDegrees

            val imgHeight = imageProxy.height // Actual Captured Image height
            val imgWidth = imageProxy.width // Actual Captured Image Width

            val selectedResolution = cameraUserConfig.selectedResolution
            // Integer division: a 1920x1080 frame gives 1, so the halving below happens only when
            // width is at least four times height, as 1600x400 gives 4.
            val aspectRatio = imgWidth / imgHeight


            // The callback arrives untyped; for null or any other type the cast throws, and the
            // catch-all absorbs the error before any image work.
            scanResultCallback = callback as ValdetraReader.OnTextScanResultCallback

            val image: Image = imageProxy.image!!
            val bitmap = ImageProcessor.imageToBitmap(image)
            ValdetraLog.v(logTag, "Blur Detection - Started")
            // Only a first label equal to "sharp", ignoring case, passes; any other label fails
            // the frame before cropping.
            val blurResult = blurDetector?.classify(bitmap, orientation)
            ValdetraLog.v(logTag, "Blur Detection - Completed " + blurResult!![0].label)
            if (!blurResult[0].label.equals("sharp", ignoreCase = true)) {
                listener.onFailure()
                return
            }

            val viewFinderRect = Rect(0, 0, imgWidth, imgHeight)

            //* This is for Text Capture - Text Extraction Range
            var captureSizeValueFinal = captureSize.value!!
            if (aspectRatio > 3) {
                // For very wide frames the height percentage is halved, so 90 becomes 45 and less
                // is trimmed from that axis.
                captureSizeValueFinal = Pair(captureSizeValueFinal.first / 2, captureSizeValueFinal.second)
            }

            val heightPercent = captureSizeValueFinal.first
            val widthPercent = captureSizeValueFinal.second

            var pair: Pair<Float, Float>
            // A rotationDegrees of 90 or 270 means the stored image lies sideways to the upright
            // view, so the height percentage is applied to the image width and the width
            // percentage to the image height.
            pair = when (orientation) {
                90, 270 -> {
                    Pair(heightPercent / 100f, widthPercent / 100f)
                }
                else -> {
                    Pair(widthPercent / 100f, heightPercent / 100f)
                }
            }
            var widthFraction: Float = pair.first
            var heightFraction: Float = pair.second
            // inset trims fraction/2 from each side, keeping (1 - fraction) of each axis. For a
            // 1920x1080 image at 90 degrees with (90, 20), the insets are 864 and 108, leaving
            // Rect(864, 108, 1056, 972), which is 192 by 864 pixels.
            viewFinderRect?.inset((imgWidth * widthFraction / 2).toInt(), (imgHeight * heightFraction / 2).toInt())
            val croppedBitmap = ImageProcessor.rotateAndCrop(bitmap, orientation, viewFinderRect)
            ValdetraLog.v(logTag, "Checking Low Light and image updated - Started")
            // A null enhancement result ends the frame; in capture-scan mode the scan callback
            // first gets "Scan Failed!" and onPerformCaptureScan runs before onFailure.
            val processedData = LowLightEnhancer.enhance(croppedBitmap)
            if (processedData != null) {
                val enhancedBitmap = processedData.bitmap
                // Detection runs on the enhanced crop resized to inputSize, while recognition
                // crops come from the full-size enhanced bitmap.
                val resizedBitmap = ImageTransforms.resize(
                    processedData.bitmap,
                    inputSize
                )
                val tireBoxes = ocrEngine!!.recognize(resizedBitmap)
                processRecognizedText(enhancedBitmap, tireBoxes, listener)
            } else {
                if (performCaptureScan) {
                    scanResultCallback?.onScanResultFailure("Scan Failed!")
                    listener.onPerformCaptureScan()
                }
                listener.onFailure()
            }
            ValdetraLog.v(logTag, "Checking Low Light and image updated - Completed")
        } catch (exp: Exception) {
            exp.printStackTrace()
        }
    }

    /**
     * UI helpers posted through runOnUiThread from analyze; each does nothing when cameraView is
     * null and otherwise sets the expiry message and its visibility.
     */
    companion object {
        private fun showDeviceActivationError(analyzer: IdCardTextAnalyzer) {
            if (analyzer.cameraView != null) {
                analyzer.cameraView!!.setExpiredVisibility(
                    true,
                    "Error 19 - Device Activation Failed\nThe device activation failed. Please connect to the Internet and restart the app."
                )
            }
        }

        private fun showLicenseExpiredError(analyzer: IdCardTextAnalyzer) {
            if (analyzer.cameraView != null) {
                analyzer.cameraView!!.setExpiredVisibility(
                    true,
                    "Error 13 - License Key Expired\nThe license key validation failed. Your license key has expired, please log into your account at www.vendor.example and request an extension or contact support through this contact form."
                )
            }
        }

        /**
         * The only helper that passes false, hiding the message after a successful license check.
         */
        private fun showValidLicense(analyzer: IdCardTextAnalyzer) {
            if (analyzer.cameraView != null) {
                analyzer.cameraView!!.setExpiredVisibility(false, "Valid License")
            }
        }

        /**
         * Shows the response's own message, asserted non-null with !!; it runs inside the posted
         * UI action, not under analyze's try block.
         */
        private fun showSubscriptionMessage(
            analyzer: IdCardTextAnalyzer,
            subscriptionResponse: SubscriptionResponse
        ) {
            if (analyzer.cameraView != null) {
                analyzer.cameraView!!.setExpiredVisibility(
                    true,
                    subscriptionResponse.message!!
                )
            }
        }
    }
}
