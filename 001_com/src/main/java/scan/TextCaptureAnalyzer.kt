/*
 * Analyzes camera frames for text capture. The constructor opens an encrypted preference store,
 * reads overlay colours and crop percentages from the camera view, and draws the capture overlay.
 * Each analyze call first copies its scan flags from the user config. Until one license has
 * passed, it also decrypts and parses the license and checks its end date, and any license failure
 * stops the frame. A frame that gets through is converted to a bitmap, cropped to the capture
 * window, rotated by the frame's rotation and given to the low-light detector; failures from both
 * the normal path and the catch block go through reportScanFailure.
 */
package scan

import android.annotation.SuppressLint
import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.ImageProxy
import androidx.lifecycle.MutableLiveData
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.valdetra.datacapture.R
import com.valdetra.datacapture.core.camera.ValdetraReader
import com.valdetra.datacapture.core.camera.analyze.Analyzer
import com.valdetra.datacapture.core.camera.manager.BeepManager
import com.valdetra.datacapture.model.subscription.SubscriptionResponse
import com.valdetra.datacapture.sfcamera.SFCameraView
import com.valdetra.datacapture.sftext.SFTextOverlay
import com.valdetra.datacapture.utils.ImageUtils
import com.valdetra.datacapture.utils.ValdetraLog
import java.security.GeneralSecurityException
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineExceptionHandler
import lowlight.LowLightDetector

class TextCaptureAnalyzer(mActivity: Activity, sfCameraView: SFCameraView, licenseKey: String) : Analyzer<ValdetraReader.TextScanResult> {

    var activity: Activity? = mActivity
    var cameraView: SFCameraView? = sfCameraView

    /**
     * Set from analyze's callback argument once a frame reaches the crop step, so
     * reportScanFailure can only notify it after that.
     */
    var resultCallback: ValdetraReader.OnCameraResultCallback? = null

    var beepManager: BeepManager? = null
    var networkAvailable = false
    /**
     * Both scan flags are overwritten from the camera user config at the start of every analyze
     * call, so these initial values only matter before the first frame.
     */
    var continuousScan = true
    var performCaptureScan = false
    /**
     * Becomes true only when a license passes the end-date check, and after that analyze skips
     * decryption on every later frame.
     */
    private val licenseValidated = AtomicBoolean(false)
    private var started = false

    /**
     * Opened in init; decryptLicense reads the key-derivation password and salt from it.
     */
    private lateinit var licensePrefs: SharedPreferences
    private val secretKeyPrefName = "SECRET_KEY_PREF_NAME"
    private val saltPrefName = "SALTVALUE_PREF_NAME"

    /**
     * All four colours and the corner flag are replaced in init by the camera view's values before
     * the overlay is drawn.
     */
    private var topLeftColor: Int = Color.parseColor("#2256DE")
    private var topRightColor: Int = Color.parseColor("#FF543E")
    private var bottomLeftColor: Int = Color.parseColor("#FFAF4D")
    private var bottomRightColor: Int = Color.parseColor("#3098F1")
    private var borderCornersRounded: Boolean = false

    private var widthPercent = 5
    private var heightPercent = 90
    /**
     * Holds the (height, width) capture percentages, 90 and 5 by default; analyze reads the
     * current pair on every frame to size the crop.
     */
    var cropSize = MutableLiveData<Pair<Int, Int>>().apply { value = Pair(heightPercent, widthPercent) } // height, width

    private val defaultResolution = Size(1080, 1920)
    private val createdAtMillis = System.currentTimeMillis()
    private var intervalMillis = 2000L

    // Logs coroutine failures instead of propagating them
    private val handler = CoroutineExceptionHandler { _, exception ->
        exception.message?.let { Log.d("Error", it) }
    }

    init {
        val masterKey = MasterKey.Builder(mActivity, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        val modelKeyName = "MODEL_FILE_KEY_PREF_NAME"
        // The preference file is named by the licenseKey argument. Names are encrypted with
        // AES256-SIV, which is deterministic, so the same name always maps to the same stored
        // entry and lookups work; values use AES256-GCM.
        licensePrefs = EncryptedSharedPreferences.create(
            mActivity,
            licenseKey,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        val prefEditor = licensePrefs.edit()
        prefEditor.putString(modelKeyName, "YOUR_MODEL_FILE_KEY")
        // apply writes to disk asynchronously, but reads on this instance see the value at once.
        prefEditor.apply()

        borderCornersRounded = cameraView!!.isBorderCornersRounded()
        topLeftColor = cameraView!!.mTopLeftColor()
        topRightColor = cameraView!!.mTopRightColor()
        bottomLeftColor = cameraView!!.mBottomLeftColor()
        bottomRightColor = cameraView!!.mBottomRightColor()

        ValdetraLog.enable(false)

        // Custom percentages replace the 90/5 defaults only when neither one is 100; for example,
        // 80 and 10 are used, while 100 and 10 keep both defaults.
        if (cameraView!!.textCaptureHeightPercentage() !=100 && cameraView!!.textCaptureWidthPercentage() !=100) {
            heightPercent = cameraView!!.textCaptureHeightPercentage()
            widthPercent = cameraView!!.textCaptureWidthPercentage()
            cropSize = MutableLiveData<Pair<Int, Int>>().apply { value = Pair(heightPercent, widthPercent) }
        }

        // The overlay gets the same height and width percentages that analyze later uses for
        // cropping.
        SFTextOverlay.setTextCaptureOverlay(cameraView!!.getSurfaceView(), heightPercent, widthPercent, topLeftColor, topRightColor, bottomLeftColor, bottomRightColor, borderCornersRounded)

        beepManager = BeepManager(mActivity, R.raw.beep)
        beepManager!!.isVibrate = false
        beepManager?.isPlayBeep = true
    }

    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Both accessors return the percentages in effect after init, not the value halved for a wide
     * frame.
     */
    fun captureHeightPercent(): Int = heightPercent

    fun captureWidthPercent(): Int = widthPercent

    // Reports a failed scan to the result callback when scanning is active, then to the listener
    fun reportScanFailure(listener: Analyzer.OnAnalyzeListener) {
        // resultCallback stays null until analyze first sets it, so a failure reported before that
        // reaches only the listener.
        if (performCaptureScan || continuousScan) {
            resultCallback?.onScanResultFailure("Scan Failed!")
            listener.onPerformCaptureScan()
        }
        listener.onFailure()
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy, mCamera: Camera, cameraUserConfig: ValdetraReader.CameraUserConfig, listener: Analyzer.OnAnalyzeListener, callback: Any?) {
        // Any Exception thrown below, from license parsing, the callback cast or bitmap work, is
        // caught and reported as a scan failure, so none escapes to the caller.
        try {
            // The flags are copied on every frame, so a config change takes effect from the next
            // frame.
            networkAvailable = cameraUserConfig.isNetworkAvailable
            continuousScan = cameraUserConfig.isContinuousScan
            performCaptureScan = cameraUserConfig.isPerformCaptureScan

            if (licenseValidated.get().not()) {
                val licenseKey = cameraUserConfig.licenseInfo
                // An empty key while offline shows an activation error on the UI thread and
                // notifies the listener with the same text.
                if (licenseKey.isEmpty() && !networkAvailable) {
                    activity?.runOnUiThread {
                        cameraView?.setExpiredVisibility(true, "Error 19 - Device Activation Failed\nThe device activation failed. Please connect to the Internet and restart the app.")
                    }
                    listener.onLicenseFailed("Error 19 - Device Activation Failed\nThe device activation failed. Please connect to the Internet and restart the app.")
                    return
                } else if (licenseKey.isEmpty() && networkAvailable) {
                    listener.onLicenseFailed("InProgress")
                    return
                } else {
                    // decryptLicense returns null only on a crypto failure; errors from Base64
                    // decoding or JSON parsing are thrown and end as a scan failure.
                    val decryptedLicenseKey = decryptLicense(licenseKey)
                    val subscriptionResponse: SubscriptionResponse = Gson().fromJson(decryptedLicenseKey, SubscriptionResponse::class.java)

                    // A null result means the license was rejected, and the response's own message
                    // is shown and passed on.
                    if (subscriptionResponse.result != null) {
                        // The end date is parsed at millisecond precision in the device's default
                        // time zone.
                        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                        val parsedEndDate: Date? = subscriptionResponse.result?.subscriptionEndDate?.let { format.parse(it) }
                        val currentDate = Date(System.currentTimeMillis())
                        // A license stays valid up to and including the parsed end instant; only a
                        // strictly later current time counts as expired.
                        if (currentDate.after(parsedEndDate)) {
                            activity?.runOnUiThread {
                                cameraView?.setExpiredVisibility(true, "Error 13 - License Key Expired\nThe license key validation failed. Your license key has expired, please log into your account at www.vendor.example and request an extension or contact support through this contact form.")
                            }
                            listener.onLicenseFailed("Error 13 - License Key Expired\nThe license key validation failed. Your license key has expired, please log into your account at www.vendor.example and request an extension or contact support through this contact form.")
                            return
                        } else {
                            activity?.runOnUiThread {
                                cameraView?.setExpiredVisibility(false, "Valid License")
                            }
                            // The flag is set only here, so a license that fails is checked again
                            // on the next frame.
                            licenseValidated.set(true)
                        }
                    } else {
                        activity?.runOnUiThread {
                            cameraView?.setExpiredVisibility(true, subscriptionResponse.message!!)
                        }
                        listener.onLicenseFailed(subscriptionResponse.message!!)
                        return
                    }
                }
            }

            val rcdReqStartTime = System.currentTimeMillis()
            // With neither scan flag set, the frame gets only onFailure, and the result callback
            // is not told.
            if (continuousScan || performCaptureScan) {
                if (!started) {
                    started = true
                }
                val rotation = imageProxy.imageInfo.rotationDegrees
                val imageHeight: Int = imageProxy.height
                val imageWidth: Int = imageProxy.width
                val optionSize: Size? = cameraUserConfig.selectedResolution
                val enableTirePreprocessing = cameraUserConfig.enableTirePreProcessing
                val enableTireAngleDetection = cameraUserConfig.enableTireAngleDetection

                val LIMIT: Int = 3
                // Integer division: a 1920x1080 frame gives 1, so the height is halved only when
                // the width is at least four times the height, for example 4000x1000, which gives
                // 4.
                val ratio = imageWidth / imageHeight

                // The callback argument must implement OnCameraResultCallback, or the cast throws
                // and the frame ends in the catch block.
                resultCallback = callback as ValdetraReader.OnCameraResultCallback

                val frameBitmap: Bitmap? = ImageUtils.toBitmap(imageProxy)

                val cropRect = Rect(0, 0, imageWidth, imageHeight)
                // Both the field initializer and init set cropSize.value; destructuring copies the
                // pair, so changes made here stay local to this frame.
                var (cropH, cropW) = cropSize.value!!
                if (ratio > LIMIT) {
                    // This halves the height percentage for this frame only, for example 90 to
                    // 45; the shared value stays as set.
                    cropH /= 2
                }

                var heightPercentage = 0f
                var widthPercentage = 0f

                // At 90 and 270 degrees the buffer is sideways relative to the display, so the
                // height percentage scales the image width; at other rotations the two percentages
                // are swapped.
                when (rotation) {
                    90 -> {
                        heightPercentage = (cropH / 100.0f)
                        widthPercentage = (cropW / 100.0f)
                    }

                    270 -> {
                        heightPercentage = (cropH / 100.0f)
                        widthPercentage = (cropW / 100.0f)
                    }

                    else -> {
                        heightPercentage = (cropW / 100.0f)
                        widthPercentage = (cropH / 100.0f)
                    }
                }

                // inset trims the scaled amount split evenly between opposite sides. A 1920x1080
                // frame at 90 degrees with 90 and 5 percent gets insets of 864 and 27, leaving
                // left 864, top 27, width 192 and height 1026.
                cropRect.inset((imageWidth * heightPercentage / 2).toInt(), (imageHeight * widthPercentage / 2).toInt())

                val bitmap: Bitmap
                if (frameBitmap != null) {
                    val matrix = Matrix()
                    matrix.preRotate(rotation.toFloat())
                    // createBitmap cuts the crop rectangle from the full frame and applies the
                    // rotation, so at 90 degrees the 192x1026 crop becomes 1026x192, with
                    // filtering on.
                    bitmap = Bitmap.createBitmap(frameBitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height(), matrix, true)

                    // The detector receives both the cropped bitmap and the full frame. A null
                    // response counts as a failed scan, and on success the response's bitmap, not
                    // the crop, is delivered.
                    val lowLightResponse = LowLightDetector.detect(bitmap, frameBitmap)
                    if (lowLightResponse != null) {
                        resultCallback?.onScanResultSuccess(lowLightResponse.bitmap)
                        listener.onSuccess("Success")
                    } else {
                        reportScanFailure(listener)
                    }
                } else {
                    reportScanFailure(listener)
                }
            } else
                listener.onFailure()
        } catch (e: Exception) {
            e.printStackTrace()
            reportScanFailure(listener)
        }
    }

    /**
     * Decrypts a Base64 license string and returns its UTF-8 plaintext. It returns null when the
     * cipher layer raises GeneralSecurityException, such as a GCM tag mismatch from a wrong key or
     * altered data, while malformed Base64 or input shorter than 12 bytes throws other exception
     * types to the caller.
     */
    fun decryptLicense(encryptedLicenseKey: String): String? {
        try {
            // java.util.Base64 exists only from API 26, so older devices use the Android decoder.
            val combined: ByteArray = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Base64.getDecoder().decode(encryptedLicenseKey)
            } else {
                android.util.Base64.decode(encryptedLicenseKey, android.util.Base64.DEFAULT)
            }
            // The decoded layout is a 12-byte IV followed by the ciphertext, with its 16-byte tag
            // at the end to match the 128-bit tag length given to the spec.
            val iv = combined.copyOfRange(0, 12)
            val encrypted = combined.copyOfRange(12, combined.size)
            val spec = GCMParameterSpec(128, iv)
            // The AES key is derived with PBKDF2-HMAC-SHA256 over 65536 iterations to 256 bits
            // from a password and salt stored in the encrypted preferences; the salt is used as
            // the string's UTF-8 bytes.
            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            val password = licensePrefs.getString(secretKeyPrefName, "").toString().toCharArray()
            val salt: ByteArray = licensePrefs.getString(saltPrefName, "").toString().toByteArray()
            val pwdSpec = PBEKeySpec(password, salt, 65536, 256)
            val key = factory.generateSecret(pwdSpec)
            val secret = SecretKeySpec(key.encoded, "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secret, spec)
            // doFinal verifies the tag before returning any plaintext, so altered input takes the
            // exception path rather than yielding partial text.
            val utf8 = cipher.doFinal(encrypted).toString(Charsets.UTF_8)
            return utf8
        } catch (e: GeneralSecurityException) {
            println("Error occured during decryption: $e")
            return null
        }
    }

}
