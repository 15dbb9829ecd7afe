/*
 * Runs barcode detection and decoding on each camera frame and feeds the results to the scan
 * callback, the AR box tracker and the overlay renderer. Each call to analyze does the same steps
 * in order: it checks the license once, turns the frame into a rotated bitmap, rejects frames not
 * classified as sharp and checks for low light. It then runs the region detector on a 448×448 copy
 * and maps the chosen boxes back to frame coordinates. Single regions go to BoofCV for QR codes,
 * with ML Kit as the fallback, or straight to ML Kit; several regions in batch mode are pasted
 * onto one composite image for a single ML Kit pass. The decode callbacks share mutable state:
 * recognitionsQueue, arObjects, the per-frame transforms and the zoom lock. Successes and failures
 * also start analytics and upload jobs on IO coroutines, and a frame with no region can step the
 * camera zoom.
 */
package com.valdetra.datacapture.barinternal

import android.annotation.SuppressLint
import android.app.Activity
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.ImageProxy
import androidx.core.view.doOnLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import boofcv.abst.fiducial.QrCodeDetector
import boofcv.alg.fiducial.qrcode.QrCode
import boofcv.android.ConvertBitmap
import boofcv.factory.fiducial.ConfigQrCode
import boofcv.factory.fiducial.FactoryFiducial
import boofcv.struct.image.GrayU8
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.valdetra.datacapture.barcode.R
import com.valdetra.datacapture.barcode.config.DecodeConfig
import com.valdetra.datacapture.barinternal.Detections.Detection
import com.valdetra.datacapture.core.camera.ValdetraReader
import com.valdetra.datacapture.core.camera.analyze.Analyzer
import com.valdetra.datacapture.core.camera.analyze.Analyzer.OnAnalyzeListener
import com.valdetra.datacapture.core.camera.manager.BeepManager
import com.valdetra.datacapture.core.source.super_resolution.Device
import com.valdetra.datacapture.core.source.super_resolution.Enhancement
import com.valdetra.datacapture.core.source.super_resolution.ProcessResult
import com.valdetra.datacapture.model.BarcodeResult
import com.valdetra.datacapture.model.LowLightResponse
import com.valdetra.datacapture.model.OneOFManyCodesScanResults
import com.valdetra.datacapture.model.ScanResultSuccess
import com.valdetra.datacapture.model.subscription.SubscriptionResponse
import com.valdetra.datacapture.sfbarcode.SFCameraView
import com.valdetra.datacapture.utils.BarcodeFormat
import com.valdetra.datacapture.utils.ImageUtils
import com.valdetra.datacapture.utils.ValdetraLog
import com.valdetra.ui.ar.ArObject
import com.valdetra.ui.ar.ArObjectTracker
import com.valdetra.ui.ar.ArOverlayView
import com.valdetra.ui.ar.BoundingBoxArOverlay
import georegression.struct.shapes.Polygon2D_F64
import java.security.GeneralSecurityException
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Acts as its own LifecycleOwner through lifecycleRegistry, so setupOverlay can observe
 * overlayState with this as owner. The constructor does all the setup: encrypted preferences,
 * model extraction, blur detector, enhancement engine and overlay wiring.
 */
internal class BarcodeAnalyzer(
    mActivity: Activity,
    private val sfCameraView: SFCameraView,
    decodeConfig: DecodeConfig,
    VALDETRA_LICENSE_KEY: String
) : Analyzer<BarcodeResult>, LifecycleOwner {

    /**
     * Compared with each detection title in detectBarcodeRegions; the value "any" (anyScanType)
     * lets every title through. Configs not listed in init keep this default.
     */
    private var barcodeType = "qr_code"
    /**
     * When true and the detector returns more than one region, analyze takes the composite
     * multi-barcode path instead of decoding only the first region.
     */
    private var batchInventory = false
    /**
     * When true, analyze decodes only the region that covers the centre of the model input (see
     * findCenterDetection).
     */
    private var pivotView = false
    /**
     * Set only together with batchInventory. Results then gather in oneOfManyResults, and the
     * batch callback in onMultiBarcodeTask is skipped.
     */
    internal var oneOfMany = false
    /**
     * Created in init by casting BlurDetector.create; analyze rejects any frame whose first label
     * is not "sharp".
     */
    private var blurDetector: BlurDetectorImpl? = null
    internal var activity: Activity? = mActivity
    /**
     * Side of the square image the detector receives. Region boxes come back in this space until
     * they are mapped through modelTransformInverse.
     */
    private val modelInputSize = 448
    /**
     * Detections below this confidence are dropped in detectBarcodeRegions. For example, 0.19 is
     * rejected and 0.2 is kept.
     */
    private var minConfidence = 0.2f
    private val logTag = "SFBarcode"
    private val anyScanType = "any"
    private var detectionModel: TfliteDetector? = null
    /**
     * Set while a zoom ramp action holds the camera at maximum zoom. While it is set, analyze
     * issues no further zoom-in requests.
     */
    internal var zoomLocked = false
    /**
     * Rebuilt on every frame. The forward matrix maps the rotated frame onto the model input, and
     * the inverse maps model boxes back onto the frame before cropping.
     */
    private var modelTransform: Matrix? = null
    private var modelTransformInverse: Matrix? = null
    /**
     * Built each frame from the preview size and the frame size, then inverted in place.
     * Detection.transformLocation uses it to place AR boxes.
     */
    private var previewInverseMatrix: Matrix = Matrix()
    /**
     * Attached to every IO coroutine this class starts, so an exception thrown in a job is printed
     * instead of being left unhandled.
     */
    private val coroutineErrorHandler = CoroutineExceptionHandler { _, throwable ->
        throwable.printStackTrace()
    }
    internal var autoZoom = false
    internal val minRampZoom = 0.1f
    /**
     * This flag and performCaptureScan are copied from the camera config on every frame. When both
     * are false, analyze fails the frame before doing any image work.
     */
    private var continuousScan = true
    /**
     * When true, every reported failure also sends onScanResultFailure and asks the listener for a
     * capture scan (see reportScanFailure).
     */
    private var performCaptureScan = false
    /**
     * Passed on as the imageType of each decode. Frames that reach decoding have already been
     * classified as sharp.
     */
    private var imageQuality = "sharp"
    /**
     * Measured from the preview view on every frame and used as the divisor in classifyDistance.
     * Before layout these are 0, so the percentages become infinite or NaN and no crop is classed
     * as long distance.
     */
    private var previewWidth = 0
    private var previewHeight = 0
    internal val maxNudgeZoom = 0.8
    internal var oneTouchZoom = false
    internal var cameraUserConfig: ValdetraReader.CameraUserConfig? = null
    private val lifecycleRegistry = LifecycleRegistry(this)
    private var superResolution: Enhancement? = null
    /**
     * Detections that overlayRenderer draws. It is cleared at the start of each detector run and
     * again before a multi-barcode result is queued, and each decoded region is appended to it.
     */
    private val recognitionsQueue: LinkedList<Detection> = LinkedList()
    /**
     * overlayState below is the same LiveData instance; setupOverlay posts to one name and
     * observes the other.
     */
    private val overlayLiveData = MutableLiveData<ArOverlayView>()
    private val overlayState = overlayLiveData
    /**
     * AR tracker updates are posted through this handler because decode callbacks and the analyzer
     * itself may run off the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each success replaces the list instead of clearing it. A list already posted to the main
     * thread therefore keeps its contents.
     */
    internal var arObjects: ArrayList<ArObject> = ArrayList()
    internal val arObjectTracker = ArObjectTracker()
    /**
     * Together with successTimeoutMs this drives resetIfStale. For example, with the last PASS at
     * t=10 000 ms and a failure at t=12 500 ms, the gap is 2500 > 2000, so the AR boxes are
     * cleared.
     */
    private var lastSuccessTime = System.currentTimeMillis()
    internal var lastCaptureTime = System.currentTimeMillis()
    private val successTimeoutMs = 2000L
    internal val resetIntervalMs = 2000L
    /**
     * Accumulates one-of-many results across frames. Boxes whose code is already in this set are
     * drawn blue, and the others white.
     */
    internal var oneOfManyResults: HashSet<OneOFManyCodesScanResults> = HashSet()
    /**
     * Created in init with vibration off; it is not used for decode feedback here.
     */
    internal var beepManager: BeepManager? = null
    private var overlayRenderer: OverlayRenderer? = null
    /**
     * Created on the first analyze call from the camera config and played on every successful
     * decode. No beep plays before the first frame.
     */
    private var cameraBeepManager: BeepManager? = null
    /**
     * Used as the resolution argument of every ArObject and overwritten from the camera config on
     * each frame.
     */
    private var selectedResolution = Size(1080, 1920)
    internal var camera: Camera? = null
    /**
     * Private and never reassigned in this class, so toPreviewRect only divides by the scale
     * factor and applies its fixed offsets.
     */
    private var scaleX = 1f
    private var scaleY = 1f
    internal var scanResultCallback: ValdetraReader.OnBarcodeScanResultCallback? = null
    internal var networkAvailable = false
    /**
     * Once it is set to true, later frames skip decryption and the expiry check for the lifetime
     * of this analyzer.
     */
    private val licenseValid = AtomicBoolean(false)
    /**
     * Encrypted preferences named after the license key string. They hold the model file password
     * written in init and the values decryptLicense reads.
     */
    private lateinit var licenseSharedPreferences: SharedPreferences
    /**
     * This key and saltPrefName name the entries decryptLicense reads as the PBKDF2 password and
     * salt; a missing entry is read as "".
     */
    private val secretKeyPrefName = "SECRET_KEY_PREF_NAME"
    private val saltPrefName = "SALTVALUE_PREF_NAME"
    internal var subscriptionResponse: SubscriptionResponse? = null

    /**
     * The order of steps matters. The preferences must exist before the model password is read
     * back, the model is created before reload, and the lifecycle reaches STARTED before
     * setupOverlay registers its observer.
     */
    init {
        val modelFileKeyPrefName = "MODEL_FILE_KEY_PREF_NAME"
        // Written into the encrypted preferences below and read back as the password argument of
        // ModelFileLoader.extractModel.
        val modelFilePassword = "YOUR_MODEL_FILE_PASSWORD"
        // Starts at CREATED. startLifecycle later raises it to STARTED, which is the state in
        // which LiveData delivers values to an observer.
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        ValdetraLog.enable(false)
        // This manager only beeps: vibration is turned off and beeping on.
        beepManager = BeepManager(mActivity, R.raw.oneofmany_beep).apply {
            setVibrate(false)
        }
        beepManager?.setPlayBeep(true)

        // The master key uses AES256-GCM and protects the keys of the encrypted preference file
        // created next.
        val masterKey = MasterKey.Builder(mActivity, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Keys are encrypted with AES256-SIV and values with AES256-GCM. The file name is the
        // license key passed to the constructor.
        licenseSharedPreferences = EncryptedSharedPreferences.create(
            mActivity,
            VALDETRA_LICENSE_KEY,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        // apply updates the in-memory preferences at once and writes to disk later, so the
        // getString in the model loading step already sees this value.
        licenseSharedPreferences.edit().apply {
            putString(modelFileKeyPrefName, modelFilePassword)
            apply()
        }
        ValdetraLog.v("MODEL_FILE", "Model file key stored")

        overlayRenderer = OverlayRenderer(mActivity)

        // Maps the decode mode to three flags. For example, ONE_OF_MANY gives type "any" with
        // batchInventory and oneOfMany both true, while PIVOT_VIEW gives type "any" with only
        // pivotView true.
        when (decodeConfig) {
            DecodeConfig.QRCODE -> {
                barcodeType = "qr_code"
                batchInventory = false
            }
            DecodeConfig.BARCODE -> {
                barcodeType = "bar_code"
                batchInventory = false
            }
            DecodeConfig.ANY -> {
                barcodeType = "any"
                batchInventory = false
            }
            DecodeConfig.BATCH_INVENTORY -> {
                barcodeType = "any"
                batchInventory = true
            }
            DecodeConfig.ONE_OF_MANY -> {
                barcodeType = "any"
                batchInventory = true
                oneOfMany = true
            }
            DecodeConfig.PIVOT_VIEW -> {
                barcodeType = "any"
                batchInventory = false
                pivotView = true
            }
            else -> {}
        }

        // The cast throws if create returns some other implementation, and that aborts
        // construction.
        blurDetector = BlurDetector.create(mActivity) as BlurDetectorImpl

        // With no asset manager the detector stays null, and detectBarcodeRegions then returns an
        // empty list for every frame.
        val model = if (mActivity.assets == null) {
            null
        } else {
            val modelFile = ModelFileLoader.extractModel(
                mActivity,
                licenseSharedPreferences.getString(modelFileKeyPrefName, "").toString()
            )
            // The !! throws when extraction returns null, failing the constructor.
            TfliteDetector.create(mActivity, modelFile!!)
        }
        detectionModel = model as TfliteDetector?
        detectionModel?.reload()

        // superResolution is still null at this point in construction, so one enhancement engine
        // is always created here, on the CPU device.
        if (superResolution == null) {
            val enhancement = Enhancement(true)
            superResolution = enhancement
            enhancement.init(mActivity, "SuperResolution", Device.CPU, 4)
        }
        // Must come before setupOverlay so that the observer registered there is active and
        // receives the posted overlay view.
        startLifecycle()
        // Connects the overlay view of the camera view to the tracker and the touch handling.
        setupOverlay(sfCameraView.arOverlayView)
    }

    // ── License Messages ─────────────────────────────────────────────

    private fun showActivationError() {
        // Shown when the license info is empty and the config reports no network; analyze sends
        // the same text to onLicenseFailed.
        sfCameraView.setExpiredVisibility(true, "Error 19 - Device Activation Failed\nThe device activation failed. Please connect to the Internet and restart the app.")
    }

    private fun showLicenseExpiredError() {
        sfCameraView.setExpiredVisibility(true, "Error 13 - License Key Expired\nThe license key validation failed. Your license key has expired, please log into your account at www.valdetra.ai and request an extension or contact support through this contact form.")
    }

    private fun showValidLicense() {
        sfCameraView.setExpiredVisibility(false, "Valid License")
    }

    private fun showSubscriptionMessage() {
        // Shows the message carried by the decoded subscription response; the !! throws if that
        // message is null.
        sfCameraView.setExpiredVisibility(true, subscriptionResponse?.message!!)
    }

    // ── Overlay Updates ──────────────────────────────────────────────

    private fun resetArObjects() {
        // Flush any transient state in the tracker
        arObjectTracker.processObject(null as ArObject?)
        // Replace with a fresh list
        arObjects = ArrayList()
        // After the null flush, passing an empty list leaves the tracker with no objects.
        // resetIfStale runs this on the main thread.
        arObjectTracker.processObject(arObjects)
    }

    /**
     * doOnLayout waits until the view has a size, so ViewSizeTracker receives real pixel
     * dimensions. Tracker output then passes through the size and policy stages before it reaches
     * the overlay.
     */
    private fun attachTrackingListener(overlay: BoundingBoxArOverlay, view: ArOverlayView) {
        view.doOnLayout { laidOutView ->
            arObjectTracker.pipe(ViewSizeTracker(laidOutView.width, laidOutView.height, false))
                .pipe(ArTrackingPolicy(2000L, 100L))
                .addTrackingListener(overlay)
        }
        // The overlay is added at once, while the tracking chain is attached only after layout.
        view.add(overlay)
    }

    // ── ML Kit Results ───────────────────────────────────────────────

    private fun onSingleBarcodeTask(
        isLongImage: Boolean,
        result: Detection,
        scaleFactor: Int,
        barcodeType: String,
        isLowLight: Boolean,
        croppedBitmap: Bitmap,
        imageType: String,
        listener: OnAnalyzeListener,
        task: Task<List<Barcode>>
    ) {
        // Only the first barcode ML Kit returns is used. A failed task, an empty list, or a null
        // or empty raw value falls through to the FAIL record below.
        if (task.isSuccessful && task.result.size > 0 && task.result[0].rawValue != null) {
            val rawValue = task.result[0].rawValue!!
            if (rawValue.isNotEmpty()) {
                val format = task.result[0].format
                val points = ArrayList<PointF>()
                // Long-distance crops were upscaled 2× before decoding, so the corners are halved
                // back to the crop's own scale. For example, (301,120) becomes (150,60), because
                // Point keeps integers.
                val pointScale = if (isLongImage) 2 else 1
                val cornerPoints = task.result[0].cornerPoints
                if (cornerPoints != null) {
                    // Assumes ML Kit gives four corner points whenever cornerPoints is not null.
                    points.add(PointF(Point(cornerPoints[0].x / pointScale, cornerPoints[0].y / pointScale)))
                    points.add(PointF(Point(cornerPoints[1].x / pointScale, cornerPoints[1].y / pointScale)))
                    points.add(PointF(Point(cornerPoints[2].x / pointScale, cornerPoints[2].y / pointScale)))
                    points.add(PointF(Point(cornerPoints[3].x / pointScale, cornerPoints[3].y / pointScale)))
                }

                val resultValue = ScanResultSuccess(
                    task.result[0].rawValue!!,
                    toBarcodeFormat(format),
                    isLongImage,
                    points,
                    result.location,
                    result.title
                )
                // Picks the callback by mode. Plain batch mode gets a one-item list; one-of-many
                // adds the code to the running set and reports both the whole set and the new
                // item; every other mode gets a single success.
                if (batchInventory && !oneOfMany) {
                    val arrayOfScanResult = ArrayList<ScanResultSuccess>()
                    arrayOfScanResult.add(resultValue)
                    scanResultCallback?.onBatchScanResultSuccess(arrayOfScanResult)
                } else if (batchInventory && oneOfMany) {
                    // Only the text and format name go into the one-of-many record, so the set
                    // compares codes by those values.
                    val oneOFManyObj = OneOFManyCodesScanResults(resultValue.text, resultValue.barcodeFormat.name)
                    oneOfManyResults.add(oneOFManyObj)
                    scanResultCallback?.onOneOfManyCodeResult(oneOfManyResults)
                    scanResultCallback?.onOneofManyCodeSelected(oneOFManyObj)
                } else {
                    scanResultCallback?.onScanResultSuccess(resultValue)
                }

                // This is silent until the first analyze call has created cameraBeepManager.
                cameraBeepManager?.playBeepSoundAndVibrate()
                // Writes the four corners into the detection in frame coordinates before it is
                // queued for rendering.
                applyCornerPoints(result, resultValue, scaleFactor)
                // A fresh single-item list, so the box of the previous success is replaced and not
                // added to.
                arObjects = ArrayList()
                arObjects.add(
                    ArObject(
                        resultValue.text,
                        result.transformLocation(previewInverseMatrix, result.location),
                        selectedResolution,
                        0,
                        Color.parseColor("#1ab3fb"),
                        null
                    )
                )
                // The tracker is updated on the main thread with the reference captured here.
                mainHandler.post { arObjectTracker.processObject(arObjects) }

                // "D2" marks attempts decoded through the single-region ML Kit path ("D1" is
                // BoofCV and "D3" is the composite path); the crop size is logged as height*width.
                recordScanAttempt(
                    ScanAttempt(
                        barcodeType,
                        isLowLight,
                        isLongImage,
                        "${croppedBitmap.height}*${croppedBitmap.width}",
                        "D2"
                    ),
                    "PASS",
                    croppedBitmap
                )
                // Adds the decoded region to what updateBoundingBoxes renders next.
                recognitionsQueue.add(result)
                updateBoundingBoxes()
                croppedBitmap.recycle()

                // The return stops the FAIL record below from also running for this result.
                listener.onSuccess("Scanned")
                return
            }
        }
        // Reached when the task failed, found nothing, or gave no usable text. The attempt is
        // logged as FAIL, which also starts the upload job and the stale-overlay check.
        recordScanAttempt(
            ScanAttempt(
                barcodeType,
                isLowLight,
                isLongImage,
                "${croppedBitmap.height}*${croppedBitmap.width}",
                "D2"
            ),
            "FAIL",
            croppedBitmap
        )
        reportScanFailure(listener)
    }

    /**
     * Handles the single ML Kit pass over the composite image: it builds a result and a drawn box
     * for every decoded code, then reports PASS or FAIL for the batch as a whole.
     */
    private fun onMultiBarcodeTask(
        isLongImage: Boolean,
        yolov4Results: ArrayList<Detection>,
        isLowLight: Boolean,
        imageType: String,
        croppedBitmap: Bitmap,
        listener: OnAnalyzeListener,
        task: Task<List<Barcode>>
    ) {
        // One usable code is enough to take the success path; entries with null or empty text are
        // skipped inside the loop.
        if (task.isSuccessful && task.result.size > 0) {
            try {
                val listOfResultValue = ArrayList<ScanResultSuccess>()
                arObjects = ArrayList()
                // Clearing the queue here means the overlay shows only the codes from this
                // composite.
                recognitionsQueue.clear()
                for (barcode in task.result) {
                    val text = barcode.rawValue
                    if (text == null || text.isEmpty()) {
                        continue
                    }
                    // decodeMultipleBarcodes always passes isLongImage false, so on this path the
                    // factor is 1.
                    val scaleFactor = if (isLongImage) 2 else 1
                    val points = ArrayList<PointF>()
                    val cornerPoints = barcode.cornerPoints
                    if (cornerPoints != null) {
                        points.add(PointF(Point(cornerPoints[0].x / scaleFactor, cornerPoints[0].y / scaleFactor)))
                        points.add(PointF(Point(cornerPoints[1].x / scaleFactor, cornerPoints[1].y / scaleFactor)))
                        points.add(PointF(Point(cornerPoints[2].x / scaleFactor, cornerPoints[2].y / scaleFactor)))
                        points.add(PointF(Point(cornerPoints[3].x / scaleFactor, cornerPoints[3].y / scaleFactor)))
                    }
                    // Composite coordinates match frame coordinates, because each crop was drawn
                    // at its region's position. The shifted ML Kit box is swapped for the detector
                    // region that contains its centre, if there is one.
                    val containingRect = findContainingRect(toPreviewRect(barcode.boundingBox!!, scaleFactor), yolov4Results)
                    val resultValue = ScanResultSuccess(
                        barcode.rawValue!!,
                        toBarcodeFormat(barcode.format),
                        isLongImage,
                        points,
                        containingRect,
                        imageType
                    )
                    listOfResultValue.add(resultValue)
                    val boxScaleFactor = if (isLongImage) 2 else 1
                    // The drawn box uses the same lookup. When a region matches, this is that
                    // detection's own RectF, so the enlargement below also changes the detection.
                    val recognitionLocation = findContainingRect(toPreviewRect(barcode.boundingBox!!, boxScaleFactor), yolov4Results)
                    val recognition = Detection(
                        barcode.rawValue!!,
                        toBarcodeFormat(barcode.format).name,
                        0.5f,
                        recognitionLocation
                    )
                    // Boxes less than 50 px tall get 25 px more at the bottom and right so they
                    // stay visible. For example, a 40 px box becomes 65 px tall.
                    if (recognition.location.height() < 50.0f) {
                        recognition.location.bottom = recognition.location.bottom + 25.0f
                        recognition.location.right = recognition.location.right + 25.0f
                    }
                    val selectedText = barcode.rawValue
                    if (selectedText != null) {
                        val oneOFManyObj = OneOFManyCodesScanResults(
                            selectedText,
                            toBarcodeFormat(barcode.format).name
                        )
                        // In one-of-many mode a code already chosen is drawn blue (#1ab3fb) and
                        // the rest white; other modes draw every code blue.
                        recognition.boxColor = Color.parseColor(
                            if (oneOfMany) {
                                if (oneOfManyResults.contains(oneOFManyObj)) "#1ab3fb" else "#FFFFFF"
                            } else {
                                "#1ab3fb"
                            }
                        )
                        arObjects.add(
                            ArObject(
                                barcode.rawValue!!,
                                recognition.transformLocation(previewInverseMatrix, recognition.location),
                                selectedResolution,
                                0,
                                recognition.boxColor,
                                oneOFManyObj
                            )
                        )
                    }
                    recognitionsQueue.add(recognition)
                }

                // In one-of-many mode only the boxes are published here; no result callback fires.
                if (!oneOfMany) {
                    scanResultCallback?.onBatchScanResultSuccess(listOfResultValue)
                }
                // The tracker gets the new list on the main thread.
                mainHandler.post { arObjectTracker.processObject(arObjects) }

                croppedBitmap.recycle()
                recordScanAttempt(
                    ScanAttempt(
                        "bar_code",
                        isLowLight,
                        isLongImage,
                        "${croppedBitmap.height}*${croppedBitmap.width}",
                        "D3"
                    ),
                    "PASS",
                    croppedBitmap
                )
                updateBoundingBoxes()

                listener.onSuccess("Scanned")
                return
            } catch (ex: Exception) {
                // An exception while building the results reports a failure to the listener but
                // records no FAIL attempt.
                ex.printStackTrace()
                reportScanFailure(listener)
            }
        } else {
            // A failed or empty ML Kit task reports the failure first and then records FAIL with
            // the "D3" tag.
            reportScanFailure(listener)
            recordScanAttempt(
                ScanAttempt(
                    "bar_code",
                    isLowLight,
                    isLongImage,
                    "${croppedBitmap.height}*${croppedBitmap.width}",
                    "D3"
                ),
                "FAIL",
                croppedBitmap
            )
        }
    }

    // ── Geometry Helpers ─────────────────────────────────────────────

    private fun toPreviewRect(barcodeBounds: Rect, scaleFactor: Int): RectF {
        // Converts an ML Kit box to the decoded image's scale and shifts it: left and top by -30,
        // right and bottom by -20. For example, (100,200,300,260) at factor 2 becomes
        // (20,70,130,110).
        return RectF(
            barcodeBounds.left / scaleFactor.toFloat() * scaleX - 30,
            barcodeBounds.top / scaleFactor.toFloat() * scaleY - 30,
            barcodeBounds.right / scaleFactor.toFloat() * scaleX - 20,
            barcodeBounds.bottom / scaleFactor.toFloat() * scaleY - 20
        )
    }

    /**
     * Returns the first detection whose box contains the centre of the region, and otherwise the
     * region itself. A match returns the detection's own RectF, not a copy.
     */
    private fun findContainingRect(barcodeRegion: RectF, detections: ArrayList<Detection>): RectF {
        for (detection in detections) {
            // Only the centre point is tested, so a barcode box that partly overlaps a region
            // still matches it.
            if (detection.location.contains(barcodeRegion.centerX(), barcodeRegion.centerY())) {
                return detection.location
            }
        }
        return barcodeRegion
    }

    /**
     * Called on boxes that are still in model space, before they are mapped back. The test point
     * is (224,224), the middle of the 448 px input, and the first box containing it wins.
     */
    private fun findCenterDetection(detections: ArrayList<Detection>): Detection? {
        val center = (modelInputSize / 2).toFloat()
        for (d in detections) {
            if (d.location.contains(center, center)) return d
        }
        return null
    }

    /**
     * Converts corner points from crop coordinates to frame coordinates by dividing by the scale
     * factor and adding the crop origin. For example, (40,20) at factor 2 with origin (100,50)
     * becomes (120,60).
     */
    private fun applyCornerPoints(result: Detection, scanResult: ScanResultSuccess, scaleFactor: Int): Detection {
        if (scanResult.points.size > 0) {
            val scale = scaleFactor.toFloat()
            // A non-empty point list must hold at least four points, or the indexing here throws.
            result.cornerOne = PointF(
                scanResult.points[0].x / scale + result.location.left,
                scanResult.points[0].y / scale + result.location.top
            )
            result.cornerTwo = PointF(
                scanResult.points[1].x / scale + result.location.left,
                scanResult.points[1].y / scale + result.location.top
            )
            result.cornerThree = PointF(
                scanResult.points[2].x / scale + result.location.left,
                scanResult.points[2].y / scale + result.location.top
            )
            result.cornerFour = PointF(
                scanResult.points[3].x / scale + result.location.left,
                scanResult.points[3].y / scale + result.location.top
            )
        }
        return result
    }

    // ── Scan Reporting ───────────────────────────────────────────────

    private fun recordScanAttempt(attempt: ScanAttempt, status: String, bitmap: Bitmap) {
        // Every attempt, PASS or FAIL, starts an analytics job on a new IO scope. That scope is
        // not tied to this analyzer's lifecycle.
        CoroutineScope(Dispatchers.IO + coroutineErrorHandler).launch {
            AnalyticsReportJob(this@BarcodeAnalyzer, status, attempt).run()
        }

        // A failure may clear stale AR boxes and also uploads the attempt with its bitmap.
        if (status == "FAIL") {
            resetIfStale()
            CoroutineScope(Dispatchers.IO + coroutineErrorHandler).launch {
                ScanResultUploadJob(this@BarcodeAnalyzer, attempt, bitmap).run()
            }
        } else {
            // Only a PASS moves the timestamp resetIfStale measures from.
            lastSuccessTime = System.currentTimeMillis()
        }
    }

    // ── License Handling ─────────────────────────────────────────────

    @SuppressLint("NewApi")
    private fun decryptLicense(License: String): String? {
        // Stays null when a GeneralSecurityException is caught. Errors of other types, such as
        // invalid Base64, pass up to analyze's catch.
        var responseJSON: String? = null
        try {
            val initVector = ByteArray(16)
            val iv = IvParameterSpec(initVector)
            // The AES key is derived with PBKDF2-HMAC-SHA256 over 65536 iterations, producing 256
            // bits. The password and the salt (as UTF-8 bytes) are both read from the encrypted
            // preferences.
            val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            val spec = PBEKeySpec(
                licenseSharedPreferences.getString(secretKeyPrefName, "")
                    .toString().toCharArray(),
                licenseSharedPreferences.getString(saltPrefName, "")
                    .toString().toByteArray(Charsets.UTF_8),
                65536,
                256
            )
            val tmp = skf.generateSecret(spec)
            val secretKey = SecretKeySpec(tmp.encoded, "AES")
            // The license text is expected as Base64 of AES-CBC ciphertext with PKCS5 padding.
            val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv)

            // java.util.Base64 is the reason for the NewApi suppression on this method.
            val cipherText: ByteArray = Base64.getDecoder().decode(License)
            val plainText = cipher.doFinal(cipherText)
            responseJSON = String(plainText, Charsets.UTF_8)
        } catch (ex: GeneralSecurityException) {
            println("Error occured during decryption: $ex")
        }
        return responseJSON
    }

    @SuppressLint("CommitPrefEdits", "SimpleDateFormat")
    private fun isSubscriptionExpired(subscriptionResponse: SubscriptionResponse?): Boolean {
        // This parser uses the default time zone and locale; it reads back the string formatted in
        // local time below.
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")

        // The end date is read as a UTC timestamp in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS.
        val endDate = subscriptionResponse?.result?.subscriptionEndDate
        val date = if (endDate != null) {
            val utcTimeZone = TimeZone.getTimeZone("UTC")
            val utcFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault()).apply {
                timeZone = utcTimeZone
            }
            // parse throws ParseException on text that does not match the pattern, and analyze's
            // catch turns that into a failed frame.
            val endDateObject = utcFormat.parse(endDate)

            endDateObject?.let {
                val localTimeZone = TimeZone.getDefault()
                val localFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault()).apply {
                    timeZone = localTimeZone
                }
                // Formatting in local time and reparsing with the default-zone parser returns the
                // instant the UTC parse produced, to millisecond precision.
                parser.parse(localFormat.format(it))
            }
        } else {
            null
        }
        // Expired means the current time is strictly after the end date. With no end date, date is
        // null and Date.after throws, which analyze turns into a failed frame.
        return Date(System.currentTimeMillis()).after(date)
    }

    // ── Lifecycle ────────────────────────────────────────────────────

    private fun startLifecycle() {
        // Raising the state to STARTED activates LiveData observers registered with this owner.
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    /**
     * Exposes the registry so the analyzer can be passed as an owner to LiveData.observe.
     */
    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    /**
     * Called on failure paths. It clears the AR boxes only when more than successTimeoutMs has
     * passed since the last PASS, so short misses keep the boxes on screen.
     */
    private fun resetIfStale() {
        val now = System.currentTimeMillis()
        // The comparison is strict: a gap of exactly 2000 ms keeps the boxes.
        if (now - lastSuccessTime > successTimeoutMs) {
            mainHandler.post { resetArObjects() }
        }
    }

    /**
     * Synchronized on the analyzer so a render cannot overlap detectBarcodeRegions clearing the
     * same queue; render errors are only printed.
     */
    @Synchronized
    private fun updateBoundingBoxes() {
        try {
            overlayRenderer?.render(recognitionsQueue)
            activity?.runOnUiThread { }
            ValdetraLog.v(logTag, "Bounding Box Updated")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    // ── Image Processing ─────────────────────────────────────────────

    private fun reportScanFailure(listener: OnAnalyzeListener) {
        // In capture-scan mode each failure also sends a failure message and asks the listener to
        // perform a capture scan.
        if (performCaptureScan) {
            scanResultCallback?.onScanResultFailure("Scan Failed!")
            listener.onPerformCaptureScan()
        }
        // onFailure is called for every failure, whatever the mode.
        listener.onFailure()
    }

    /**
     * Runs the detector on the 448 px bitmap and keeps only the regions that are confident enough
     * and of the wanted type. It returns an empty list when there is no model or no bitmap.
     */
    @Synchronized
    private fun detectBarcodeRegions(imageBitmap: Bitmap?): ArrayList<Detection> {
        val barCodeRegionDetails = ArrayList<Detection>()

        if (detectionModel != null && imageBitmap != null) {
            val dataDetection = detectionModel!!.recognize(imageBitmap)
            ValdetraLog.d(logTag, "TFLite Model results Size: " + dataDetection.size + " Result:  $dataDetection")
            // Clears the rendered boxes on every detector run, including runs that find nothing.
            recognitionsQueue.clear()

            // The input bitmap is recycled only on this empty-result path; otherwise it stays with
            // the caller.
            if (dataDetection.size == 0) {
                imageBitmap.recycle()
                return barCodeRegionDetails
            }

            // Filters on confidence and type. For example, a region titled "bar_code" with
            // confidence 0.35 is dropped when barcodeType is "qr_code" and kept when it is "any".
            for (region in dataDetection) {
                val meetsConfidence = region.confidence >= minConfidence
                val matchesType = (region.title == barcodeType) || (barcodeType == anyScanType)
                if (meetsConfidence && matchesType) {
                    barCodeRegionDetails.add(region)
                }
            }
        }

        return barCodeRegionDetails
    }

    /**
     * Crops a region with a margin: it moves the left and top edges out by 25 px when that stays
     * positive and adds 50 px to the width and height. For example, box (100,80,300,200) is
     * cropped from (75,55) with size 250×170.
     */
    private fun cropRegion(orgBmp: Bitmap?, locationData: RectF): Bitmap? {
        var left = locationData.left
        // An edge at 25 or less is left as it is, but the +50 size in the first branch still
        // applies whenever both edges are positive.
        if (left - 25 > 0) left -= 25f
        var top = locationData.top
        if (top - 25 > 0) top -= 25f

        return try {
            // If either edge is 0 or less, the second branch crops the exact box with no margin.
            if (left > 0 && top > 0) {
                Bitmap.createBitmap(
                    orgBmp!!,
                    left.toInt(),
                    top.toInt(),
                    locationData.width().toInt() + 50,
                    locationData.height().toInt() + 50
                )
            } else {
                // Float edges are truncated to Int for createBitmap.
                Bitmap.createBitmap(
                    orgBmp!!,
                    locationData.left.toInt(),
                    locationData.top.toInt(),
                    locationData.width().toInt(),
                    locationData.height().toInt()
                )
            }
        } catch (ex: Exception) {
            // Any exception from the crop, such as a box reaching outside the bitmap or a null
            // source, gives null, and callers treat that as a failed crop.
            null
        }
    }

    // ── UI Overlay Rendering ─────────────────────────────────────────

    fun composeBitmapOverlay(
        orgBmp: Bitmap,
        croppedBitmapList: ArrayList<Bitmap>,
        mappedRecognitions: List<Detection>
    ): Bitmap {
        // Pastes each crop onto a white bitmap the size of the frame at the top-left of its
        // region, so a single ML Kit pass sees every region in frame coordinates.
        val overlay = Bitmap.createBitmap(orgBmp.width, orgBmp.height, orgBmp.config!!)
        overlay.eraseColor(Color.WHITE)
        val canvas = Canvas(overlay)

        // Crops and detections are matched by index; the loop in analyze queues a region only when
        // its crop succeeded, which keeps the two lists aligned.
        croppedBitmapList.forEachIndexed { idx, cropBmp ->
            val location = mappedRecognitions[idx].location
            canvas.drawBitmap(cropBmp, location.left, location.top, null)
        }

        return overlay
    }

    /**
     * Wires the overlay view: it posts the view to LiveData, attaches the tracking chain when the
     * observer receives it, and installs the touch listener.
     */
    fun setupOverlay(arOverlays: ArOverlayView) {
        // activity must be non-null here; it is set from the constructor argument.
        val overlay = BoundingBoxArOverlay(activity!!, false)
        // postValue hands the view over on the main thread, so the observer below runs there once
        // the lifecycle is STARTED.
        overlayLiveData.postValue(arOverlays)

        // Every delivery of the LiveData value attaches the tracking listener and adds the overlay
        // again.
        overlayState.observe(this) { view ->
            attachTrackingListener(overlay, view)
        }
        // Touches on the overlay go to a SelectionTouchListener that holds this analyzer.
        arOverlays.setOnTouchListener(SelectionTouchListener(this))
    }

    /**
     * Maps ML Kit format constants to the library's BarcodeFormat.
     */
    fun toBarcodeFormat(format: Int): BarcodeFormat {
        return when (format) {
            Barcode.FORMAT_QR_CODE -> {
                return BarcodeFormat.QR_CODE
            }

            Barcode.FORMAT_EAN_13 -> {
                return BarcodeFormat.EAN_13
            }

            Barcode.FORMAT_EAN_8 -> {
                return BarcodeFormat.EAN_8
            }

            Barcode.FORMAT_CODE_128 -> {
                return BarcodeFormat.CODE_128
            }

            Barcode.FORMAT_CODE_39 -> {
                return BarcodeFormat.CODE_39
            }

            Barcode.FORMAT_CODE_93 -> {
                return BarcodeFormat.CODE_93
            }

            Barcode.FORMAT_UPC_E -> {
                return BarcodeFormat.UPC_E
            }

            Barcode.FORMAT_CODABAR -> {
                return BarcodeFormat.CODABAR
            }

            Barcode.FORMAT_UPC_A -> {
                return BarcodeFormat.UPC_A
            }

            Barcode.FORMAT_ITF -> {
                return BarcodeFormat.ITF
            }

            Barcode.FORMAT_PDF417 -> {
                return BarcodeFormat.PDF_417
            }

            Barcode.FORMAT_DATA_MATRIX -> {
                return BarcodeFormat.DATA_MATRIX
            }

            Barcode.FORMAT_AZTEC -> {
                return BarcodeFormat.AZTEC
            }

            else -> {
                // Any unlisted ML Kit format, UPC and others not matched above included, is
                // reported as CODE_128.
                return BarcodeFormat.CODE_128
            }
        }
    }

    // ── Detection Decoding ───────────────────────────────────────────

    private fun processDetection(result: Detection, decodingImage: LowLightResponse, imageType: String, listener: OnAnalyzeListener) {
        // mapRect writes into result.location in place, so from here on the detection holds frame
        // coordinates instead of model coordinates.
        modelTransformInverse?.mapRect(result.location)
        ValdetraLog.i(logTag, "Result Location: $result.location")

        // Crops from the low-light-processed bitmap, which has the frame's dimensions.
        val recognitionBitmap = cropRegion(decodingImage.bitmap, result.location)
        if (recognitionBitmap != null) {
            // QR regions try BoofCV first (decodeQrCode), which falls back to ML Kit. Other types
            // go straight to ML Kit.
            if (result.title == "qr_code") {
                val state = ScanState.INITIAL
                // state stays INITIAL on this branch; classifyDistance returns only LONG_DISTANCE
                // or TILT.
                if (classifyDistance(recognitionBitmap, result.title) != ScanState.LONG_DISTANCE) {
                    ValdetraLog.v(logTag, "Is Long Distance Image : false")
                    decodeQrCode(
                        recognitionBitmap,
                        result,
                        state,
                        false,
                        1,
                        result.title,
                        decodingImage.isLowLight,
                        imageType,
                        listener
                    )
                } else {
                    ValdetraLog.v(logTag, "Is Long Distance Image : true")
                    ValdetraLog.v(logTag, "Super Resolution & Gamma Correction applied - Started")
                    // For small QR crops: super-resolution first, then gamma darkening, and the
                    // result is decoded with scale factor 2 so corners map back to the crop's
                    // size.
                    val srResult = applySuperResolution(recognitionBitmap)
                    val enhancementResult = srResult!!.results?.get(0)
                    val superResolutionBitmap = enhancementResult!!.enhancedImages[0]

                    val gammaCorrectedBitmap = applyGammaCorrection(superResolutionBitmap)
                    ValdetraLog.v(logTag, "Super Resolution & Gamma Correction applied")
                    // The gamma step wrote a new bitmap, so the super-resolved one can be released
                    // here.
                    superResolutionBitmap.recycle()

                    decodeQrCode(
                        gammaCorrectedBitmap,
                        result,
                        ScanState.LONG_DISTANCE,
                        true,
                        2,
                        result.title,
                        decodingImage.isLowLight,
                        imageType,
                        listener
                    )
                }
            } else if (classifyDistance(recognitionBitmap, result.title) != ScanState.LONG_DISTANCE) {
                decodeWithMlKit(
                    recognitionBitmap,
                    result,
                    false,
                    1,
                    result.title,
                    decodingImage.isLowLight,
                    imageType,
                    listener
                )
            } else {
                // Small non-QR crops are upscaled 2× and flagged long, but decoded with scale
                // factor 1; onSingleBarcodeTask still halves their corners because the flag is
                // set.
                decodeWithMlKit(
                    BitmapScaler.scaleBitmap(recognitionBitmap, 2.0)!!,
                    result,
                    true,
                    1,
                    result.title,
                    decodingImage.isLowLight,
                    imageType,
                    listener
                )
            }
        } else {
            // A failed crop counts as a failed frame and may clear stale AR boxes.
            reportScanFailure(listener)
            resetIfStale()
        }
    }

    /**
     * Within this class only INITIAL, SUCCESS, LONG_DISTANCE and TILT are ever assigned or
     * compared.
     */
    enum class ScanState {
        INITIAL,
        SUCCESS,
        LONG_DISTANCE,
        TILT,
        DAMAGED,
        FAILED
    }

    /**
     * The analytics record sent for each decode attempt; decoder holds D1, D2 or D3 depending on
     * which path ran.
     */
    data class ScanAttempt(
        val barcodeType: String,
        val lowLight: Boolean,
        val longDistance: Boolean,
        val HEIGHT_WIDTH: String,
        val decoder: String
    ) {
        /**
         * Overrides the generated data-class toString with a fixed label and upper-case field
         * names.
         */
        override fun toString(): String {
            return "AppCenterModel(TYPE=$barcodeType, LOW_LIGHT=$lowLight, LONG_DISTANCE=$longDistance, HEIGHT_WIDTH=$HEIGHT_WIDTH, DECODER=$decoder)"
        }
    }

    /**
     * Classes a crop as long distance when it is small next to the preview, measured as a
     * percentage. For example, on a 1080×1920 preview a 120×200 QR crop is 11.1% wide, under 13%,
     * so it is long; a 600×250 linear crop is 55.6% wide, under 64%, so it is long too.
     */
    private fun classifyDistance(bitmap: Bitmap, barCodeType: String): ScanState {
        val isLongImage = if (barCodeType == "qr_code") {
            // Linear codes need much larger crops (64% × 16%) than QR codes (13% × 9%) to count as
            // near.
            val boxWidth = bitmap.width.toFloat() / previewWidth * 100
            val boxHeight = bitmap.height.toFloat() / previewHeight * 100
            boxWidth < 13.0f || boxHeight < 9.0f
        } else {
            val boxWidth = bitmap.width.toFloat() / previewWidth * 100
            val boxHeight = bitmap.height.toFloat() / previewHeight * 100
            boxWidth < 64.0f || boxHeight < 16.0f
        }

        ValdetraLog.v(logTag, "IsLongDistanceImage: $isLongImage")
        // Callers test only for LONG_DISTANCE; TILT just means not long.
        return if (isLongImage) ScanState.LONG_DISTANCE else ScanState.TILT
    }

    /**
     * Synchronized with the other synchronized methods of this analyzer.
     */
    @Synchronized
    private fun updatePreviewMetrics(sfCameraView: SFCameraView) {
        // Measured sizes are 0 until the preview view has been laid out.
        previewWidth = sfCameraView.previewView.measuredWidth
        previewHeight = sfCameraView.previewView.measuredHeight
        ValdetraLog.i(logTag, "PreviewMetrics: %dx%d".format(previewWidth, previewHeight))
    }

    /**
     * Tries BoofCV on the crop and hands it to ML Kit when nothing is found. The returned state is
     * SUCCESS only for a BoofCV decode, because the ML Kit result arrives later through a
     * callback.
     */
    private fun decodeQrCode(
        recognitionBitmap: Bitmap,
        result: Detection,
        state: ScanState,
        isLongImage: Boolean,
        scaleFactor: Int,
        barcodeType: String,
        isLowLight: Boolean,
        imageType: String,
        listener: OnAnalyzeListener
    ): ScanState {
        var mState = state
        // BoofCV works on a GrayU8 image, so the crop is converted to grayscale first.
        val gray = ConvertBitmap.bitmapToGray(recognitionBitmap, null as GrayU8?, null)
        // A new QR detector with the default config is built on every call.
        val detector: QrCodeDetector<GrayU8> = FactoryFiducial.qrcode(ConfigQrCode(), GrayU8::class.java)

        detector.process(gray)
        var qrResult: ScanResultSuccess? = null

        val found: List<QrCode> = detector.detections
        // Only the first QR code BoofCV finds is used.
        if (found.size > 0) {
            val message = found[0].message

            val bounds: Polygon2D_F64 = found[0].bounds
            val points = ArrayList<PointF>()
            points.add(PointF(bounds.get(0).x.toFloat(), bounds.get(0).y.toFloat()))
            points.add(PointF(bounds.get(1).x.toFloat(), bounds.get(1).y.toFloat()))
            points.add(PointF(bounds.get(2).x.toFloat(), bounds.get(2).y.toFloat()))
            points.add(PointF(bounds.get(3).x.toFloat(), bounds.get(3).y.toFloat()))

            // The corners stay in crop pixels here; applyCornerPoints moves them into frame
            // coordinates.
            qrResult = ScanResultSuccess(message, BarcodeFormat.QR_CODE, isLongImage, points, result.location, result.title)
        }

        if (qrResult != null) {
            ValdetraLog.v(logTag, "qrResult " + qrResult.text)
            // Success feedback, corners, AR box and queue entry are handled the same way as in
            // onSingleBarcodeTask.
            cameraBeepManager?.playBeepSoundAndVibrate()
            applyCornerPoints(result, qrResult, scaleFactor)
            ValdetraLog.v(logTag, "boundingBox = " + result.transformLocation(previewInverseMatrix, result.location))
            // A fresh one-item list replaces the previous AR objects.
            arObjects = ArrayList()
            arObjects.add(
                ArObject(
                    qrResult.text,
                    result.location,
                    selectedResolution, 0, Color.parseColor("#1ab3fb"),
                    null
                )
            )
            mainHandler.post { arObjectTracker.processObject(arObjects) }
            recognitionsQueue.add(result)
            ValdetraLog.v(logTag, "Boofcv decode succeed in mode: $state")
            recordScanAttempt(
                ScanAttempt(
                    barcodeType,
                    isLowLight,
                    isLongImage,
                    "${recognitionBitmap.height}*${recognitionBitmap.width}",
                    "D1"
                ),
                "PASS",
                recognitionBitmap
            )

            updateBoundingBoxes()
            // Marked SUCCESS just before returning, after the PASS record.
            mState = ScanState.SUCCESS
            recognitionBitmap.recycle()
            // This path reports through onScanResultSuccess whatever the batch or one-of-many
            // setting.
            scanResultCallback?.onScanResultSuccess(qrResult)
            listener.onSuccess("Scanned")
            return mState
        }

        ValdetraLog.v(logTag, "Boofcv decode failed in mode: $state")
        // ML Kit gets the same crop, flags and scale factor; that callback also does the PASS/FAIL
        // reporting and recycling.
        decodeWithMlKit(recognitionBitmap, result, isLongImage, scaleFactor, barcodeType, isLowLight, imageType, listener)
        return mState
    }

    /**
     * Runs once per camera frame. Every exit calls onSuccess, onFailure or onLicenseFailed, except
     * the early return when scaling the composite gives null; any exception is caught and counted
     * as a failure.
     */
    override fun analyze(
        imageProxy: ImageProxy,
        mCamera: Camera,
        cameraUserConfig: ValdetraReader.CameraUserConfig,
        listener: OnAnalyzeListener,
        scanCallback: Any?
    ) {
        try {
            // Only the first config is kept in the field; the per-frame values below come from the
            // argument.
            if (this.cameraUserConfig == null) this.cameraUserConfig = cameraUserConfig
            // ── Audio Feedback ───────────────────────────────────────────
            val beepSound = cameraUserConfig.beepSoundResource
            // The beep manager is created once, with the configured sound when there is one and
            // the default sound otherwise; later frames do not update its vibrate or beep
            // settings.
            if (cameraBeepManager == null && beepSound != null) {
                cameraBeepManager = BeepManager(activity!!, beepSound).apply {
                    setVibrate(cameraUserConfig.vibrate)
                    setPlayBeep(cameraUserConfig.playBeep)
                }
            } else if (cameraBeepManager == null) {
                cameraBeepManager = BeepManager(activity!!, R.raw.beep).apply {
                    setVibrate(cameraUserConfig.vibrate)
                    setPlayBeep(cameraUserConfig.playBeep)
                }
            }
            // Refreshed on every frame, so a config change takes effect on the next frame.
            continuousScan = cameraUserConfig.isContinuousScan
            performCaptureScan = cameraUserConfig.isPerformCaptureScan
            networkAvailable = cameraUserConfig.isNetworkAvailable

            ValdetraLog.v(logTag, "License Checking - Started")
            // ── License Validation ───────────────────────────────────────
            if (!licenseValid.get()) {
                // Empty license info offline means activation failed; empty info online means
                // "InProgress", and the check runs again on the next frame.
                val rawLicenseInfo = cameraUserConfig.licenseInfo
                if (rawLicenseInfo.isEmpty() && !networkAvailable) {
                    activity?.runOnUiThread { showActivationError() }
                    listener.onLicenseFailed("Error 19 - Device Activation Failed\nThe device activation failed. Please connect to the Internet and restart the app.")
                    return
                }
                if (rawLicenseInfo.isEmpty() && networkAvailable) {
                    listener.onLicenseFailed("InProgress")
                    return
                }
                // A null decryption gives a null Gson result, and the null-result branch below
                // then throws on message!!, which ends in the outer catch.
                val subResponse = decryptLicense(rawLicenseInfo)
                subscriptionResponse = Gson().fromJson(subResponse, SubscriptionResponse::class.java)
                // A response without a result is treated as a rejection, and its server message is
                // shown.
                if (subscriptionResponse == null || subscriptionResponse?.result == null) {
                    activity?.runOnUiThread { showSubscriptionMessage() }
                    listener.onLicenseFailed(subscriptionResponse?.message!!)
                    return
                }
                // The end date is checked against the current time on each frame until a frame
                // succeeds.
                if (isSubscriptionExpired(subscriptionResponse)) {
                    activity?.runOnUiThread { showLicenseExpiredError() }
                    listener.onLicenseFailed("Error 13 - License Key Expired\nThe license key validation failed. Your license key has expired, please log into your account at www.valdetra.ai and request an extension or contact support through this contact form.")
                    return
                }
                activity?.runOnUiThread { showValidLicense() }
                // Set last, so a frame that fails any check above will try validation again.
                licenseValid.set(true)
            }

            // With neither continuous nor capture scanning on, each frame is rejected after the
            // stale check.
            if (!continuousScan && !performCaptureScan) {
                resetIfStale()
                listener.onFailure()
                return
            }
            // The cast throws if scanCallback is not the expected callback type, failing the frame
            // through the catch.
            scanResultCallback = scanCallback as ValdetraReader.OnBarcodeScanResultCallback
            this.camera = mCamera
            autoZoom = cameraUserConfig.autoZoom
            oneTouchZoom = cameraUserConfig.isOneTouchZoomEnabled
            selectedResolution = cameraUserConfig.selectedResolution
            ValdetraLog.v("isOneTouchZoomEnabled", "isOneTouchZoomEnabled - $oneTouchZoom")
            // Preview size is refreshed before classifyDistance and the preview transform use it.
            updatePreviewMetrics(sfCameraView)

            // ── Bitmap & Transforms ─────────────────────────────────────
            var recognitionBitmap = ImageUtils.toBitmap(imageProxy)!!
            // Crop the frame to the image proxy's crop rect before recognition.
            recognitionBitmap = Bitmap.createBitmap(recognitionBitmap, imageProxy.cropRect.left, imageProxy.cropRect.top, imageProxy.cropRect.width(), imageProxy.cropRect.height())

            // Rotates after cropping, so every later size refers to the upright, cropped frame.
            recognitionBitmap = ImageTransforms.rotate(recognitionBitmap, imageProxy.imageInfo.rotationDegrees)
            val orientation = activity?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
            // The forward transform fits the frame into the 448×448 model input for the current
            // screen orientation.
            modelTransform = ImageTransforms.createTransform(recognitionBitmap.width, recognitionBitmap.height, modelInputSize, modelInputSize, orientation)
            // invert writes into this matrix; the field already points at it, so the inverse is in
            // place before any box is mapped.
            val inverseTransform = Matrix()
            modelTransformInverse = inverseTransform
            modelTransform?.invert(inverseTransform)

            // Built from preview size to frame size, then inverted in place for placing AR boxes.
            previewInverseMatrix = ImageTransforms.createTransform(previewWidth, previewHeight, recognitionBitmap.width, recognitionBitmap.height, orientation)
            previewInverseMatrix.invert(previewInverseMatrix)

            ValdetraLog.v(logTag, "Blur Detection - Started")
            // The !! throws if there is no blur detector; only the first label is read.
            val detectionResults = blurDetector?.classify(recognitionBitmap, orientation)
            ValdetraLog.v(logTag, "Blur Detection - Completed ${detectionResults!![0].label}")

            // The label match ignores case. Any label other than "sharp" drops the frame before
            // detection.
            if (!detectionResults[0].label.equals("sharp", true)) {
                resetIfStale()
                listener.onFailure()
                return
            }

            // ── Low-Light Enhancement ───────────────────────────────────────
            ValdetraLog.v(logTag, "Checking Low Light and image updated - Started")
            // Returns the bitmap to decode and a low-light flag; a null response skips detection
            // and ends in a failure.
            val response = LowLightDetector.detectLowLight(recognitionBitmap)
            ValdetraLog.v(logTag, "Checking Low Light and image updated - Completed")

            if (response == null) {
                scanResultCallback?.onScanBarcodeDetection(false)
            } else {

                ValdetraLog.v(logTag, "image resize to 448 - Started")
                // The model sees a 448 px copy, while crops later come from the full-size response
                // bitmap.
                val sfBitmap = ImageTransforms.resize(response.bitmap, modelInputSize)
                ValdetraLog.v(logTag, "image resize to 448 - Completed")

                // ── ML Detection ─────────────────────────────────────────────
                ValdetraLog.v(logTag, "448 image to model - Started")
                // Returned boxes are still in model coordinates; each path maps them back before
                // cropping.
                val result = detectBarcodeRegions(sfBitmap)
                ValdetraLog.v(logTag, "448 image to model - Completed ${result.size}")

                // Renders an empty list before any decode path runs.
                val realTime = LinkedList<Detection>()
                overlayRenderer?.render(realTime)

                // Picks the decode path: composite decoding for several regions in batch mode, the
                // first region in normal modes, or the centre region in pivot mode.
                if (result.size >= 1) {
                    if (batchInventory && result.size > 1) {
                        scanResultCallback?.onScanBarcodeDetection(true)
                        val croppedBitmapList: ArrayList<Bitmap> = ArrayList()

                        for (item in result) {
                            val box = item.location
                            // Each box is mapped back in place to frame coordinates before its
                            // crop is taken.
                            modelTransformInverse!!.mapRect(box)
                            item.location = box
                            // A region whose crop fails is skipped and not queued, which keeps
                            // recognitionsQueue aligned with croppedBitmapList by index.
                            val bitmapItem = cropRegion(response.bitmap, item.location) ?: continue
                            croppedBitmapList.add(bitmapItem)
                            // Only cropped regions are queued, so each crop keeps its region's index.
                            recognitionsQueue.add(item)
                        }
                        // If no region could be cropped, the frame fails.
                        if (croppedBitmapList.size <= 0) {
                            resetIfStale()
                            reportScanFailure(listener)
                            return
                        }
                        // The queue passed here holds exactly the regions whose crops succeeded,
                        // in the same order.
                        val composeBitmap = composeBitmapOverlay(response.bitmap, croppedBitmapList, recognitionsQueue)
                        // A null scale result ends the frame without calling the listener.
                        val scaleBitmap = BitmapScaler.scaleBitmap(composeBitmap, 1.0) ?: return
                        decodeMultipleBarcodes(scaleBitmap, result, response.isLowLight, imageQuality, listener)
                        return
                    } else if (!pivotView) {
                        // Outside batch mode, and in batch mode with a single region, only the
                        // first region is decoded.
                        val detection = result[0]
                        scanResultCallback?.onScanBarcodeDetection(true)
                        processDetection(detection, response, imageQuality, listener)
                        return
                    } else {
                        // In pivot view a frame whose regions all miss the centre point fails.
                        val center = findCenterDetection(result)
                        if (center != null) {
                            scanResultCallback?.onScanBarcodeDetection(true)
                            processDetection(center, response, imageQuality, listener)
                            return
                        }
                        resetIfStale()
                        scanResultCallback?.onScanBarcodeDetection(false)
                        reportScanFailure(listener)
                        return
                    }
                }

                // Reached with no regions. When auto zoom is on, it steps the zoom in; one-touch
                // zoom steps it in more strongly.
                resetIfStale()
                if (autoZoom) {
                    val curLinearZoom = mCamera.cameraInfo.zoomState.value?.linearZoom
                    val curZoomRatio = mCamera.cameraInfo.zoomState.value?.zoomRatio!!
                    val maxZoomRatio = mCamera.cameraInfo.zoomState.value?.maxZoomRatio!!
                    if (curLinearZoom != null) {
                        // Steps zoom only while below the maximum ratio and not locked. Values are
                        // rounded to two decimals to remove float drift.
                        if (curZoomRatio != maxZoomRatio && !zoomLocked) {
                            // The loop requests cur+0.02 up to cur+0.16 and skips values above
                            // 1.0. For example, from 0.50 the requests run 0.52 … 0.66.
                            var zoomStep = 0.01f
                            for (step in 1 until 16) {
                                zoomStep += 0.01f
                                val formattedValue = String.format(Locale.US, "%.2f", curLinearZoom + zoomStep)
                                if (formattedValue.toFloat() <= 1.0f) {
                                    mCamera.cameraControl.setLinearZoom(formattedValue.toFloat())
                                }
                            }
                        } else if (curZoomRatio >= maxZoomRatio && !zoomLocked) {
                            // At maximum zoom the lock stops further nudges, and
                            // ZoomRampDownAction runs on a GlobalScope IO coroutine.
                            zoomLocked = true
                            GlobalScope.launch(Dispatchers.IO + coroutineErrorHandler) {
                                // Hold the maximum zoom for a while, then zoom back out and unlock
                                ZoomRampDownAction(this@BarcodeAnalyzer, mCamera).run()
                            }
                        }
                    }
                } else if (oneTouchZoom && !zoomLocked) {
                    // The !! throws when the camera reports no zoom state yet; the outer catch
                    // counts that as a failure.
                    val curLinearZoom = mCamera.cameraInfo.zoomState.value?.linearZoom
                    val curZoomRatio = mCamera.cameraInfo.zoomState.value?.zoomRatio!!
                    val maxZoomRatio = mCamera.cameraInfo.zoomState.value?.maxZoomRatio!!
                    var zoomStep = 0.01f
                    if (curLinearZoom != null) {
                        // Requests cur+0.02 up to cur+0.26 and clamps anything above 1.0 to 1.0.
                        // For example, from 0.90 the requests are 0.92 … 1.00, then 1.0 for the
                        // rest.
                        if (curLinearZoom < 1.0f) {
                            zoomStep = 0.01f
                            for (step in 1 until 26) {
                                zoomStep += 0.01f
                                val fvZoom = String.format(Locale.US, "%.2f", curLinearZoom + zoomStep)
                                if (fvZoom.toFloat() <= 1.0f) {
                                    mCamera.cameraControl.setLinearZoom(fvZoom.toFloat())
                                } else {
                                    // Clamping keeps every request within setLinearZoom's 0.0–1.0
                                    // range.
                                    mCamera.cameraControl.setLinearZoom(1.0f)
                                }
                            }
                        } else if (curZoomRatio >= maxZoomRatio && !zoomLocked) {
                            // Once fully zoomed in, one-touch zoom turns itself off, tells the
                            // listener, locks zoom and starts OneTouchZoomRampAction.
                            listener.OnOneTouchCallbackDisable()
                            oneTouchZoom = false
                            zoomLocked = true
                            GlobalScope.launch(Dispatchers.IO + coroutineErrorHandler) {
                                // Hold the maximum zoom for a while, then zoom back out and unlock
                                OneTouchZoomRampAction(Ref.FloatRef(), curLinearZoom, this@BarcodeAnalyzer, mCamera, listener).run()
                            }
                        }
                    }
                }
                // Tells the callback that no barcode was detected in this frame.
                scanResultCallback?.onScanBarcodeDetection(false)
            }
            // Shared failure exit for the low-light-null and no-region cases.
            reportScanFailure(listener)
        } catch (ex: Exception) {
            // Any failure while analysing drops this frame and reports it as failed
            reportScanFailure(listener)
        }
    }

    /**
     * Sends the composite image to ML Kit once; onMultiBarcodeTask handles the result
     * asynchronously.
     */
    private fun decodeMultipleBarcodes(bitmap: Bitmap, detections: ArrayList<Detection>, isLowLight: Boolean, imageType: String, listener: OnAnalyzeListener) {
        val isLongImage = false
        try {
            // The image goes to ML Kit with bottom padding added and a rotation of 0, because the
            // bitmap is already upright.
            val mlkitImage = InputImage.fromBitmap(ImageTransforms.addPaddingBottom(bitmap), 0)
            // All ML Kit calls share the scanner from BarcodeScannerHolder; the composite bitmap
            // is handed on for recycling and logging.
            BarcodeScannerHolder.barcodeScanner.process(mlkitImage).addOnCompleteListener { task ->
                onMultiBarcodeTask(isLongImage, detections, isLowLight, imageType, bitmap, listener, task)
            }
        } catch (ex: Exception) {
            // An exception here is only printed; the listener is not called for this frame.
            ex.printStackTrace()
        }
    }

    /**
     * Upscales the crop 2×, caps its size and runs the enhancement engine; an OutOfMemoryError
     * gives an empty result instead.
     */
    private fun applySuperResolution(original: Bitmap): ProcessResult? {
        val enhancement = superResolution
        val srResult: ProcessResult? = try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // The !! throws if scaling returns null; only OutOfMemoryError is caught here.
            val scaleBitmap = BitmapScaler.scaleBitmap(original, 2.0)!!
            val originalWidth = (options.outWidth * 2.0f).toInt()
            val originalHeight = (options.outHeight * 2.0f).toInt()
            var inSampleSize = 2
            while (originalWidth / inSampleSize * (originalHeight / inSampleSize) > 12582912) { // 3072 * 4096
                inSampleSize *= 2
            }
            options.inJustDecodeBounds = false
            options.inSampleSize = inSampleSize
            // The shrink factor is the square root of the integer quotient of pixels by 8388608,
            // never below 1. For example, a 3000×3000 image gives 1 and is unchanged, while
            // 6000×6000 gives 4, so factor 2 and a 3000×3000 result.
            val scaledFactor = max(sqrt((scaleBitmap.width * scaleBitmap.height / 8388608).toDouble()), 1.0)
            val mBitmap = Bitmap.createScaledBitmap(
                scaleBitmap,
                (scaleBitmap.width / scaledFactor).toInt(),
                (scaleBitmap.height / scaledFactor).toInt(),
                false
            )
            // The ProcessResult from this call is what the method returns.
            enhancement!!.process(arrayOf(mBitmap), 0)
        } catch (e: OutOfMemoryError) {
            // On OutOfMemoryError the result has an empty list.
            e.printStackTrace()
            ProcessResult(ArrayList(), emptyArray<String>(), 0L, 0L)
        }
        enhancement!!.process(arrayOf(BitmapScaler.placeholderBitmap), 0)
        return srResult
    }

    /**
     * Darkens mid-tones by raising each channel to the power 1/0.6 (about 1.67) through 256-entry
     * lookup tables; 0 and 255 stay fixed, and alpha is copied unchanged.
     */
    private fun applyGammaCorrection(sfBitmap: Bitmap): Bitmap {
        // Create a new bitmap for gamma-corrected image
        val gammaCorrectedBitmap = Bitmap.createBitmap(
            sfBitmap.width,
            sfBitmap.height,
            sfBitmap.config!!
        )
        val width = sfBitmap.width
        val height = sfBitmap.height

        // One table per channel, although all three use the same factor, 0.6.
        val gammaLUT_R = IntArray(256)
        val gammaLUT_G = IntArray(256)
        val gammaLUT_B = IntArray(256)

        val gammaRedFactor = 0.6
        val gammaGreenFactor = 0.6
        val gammaBlueFactor = 0.6

        // Initialize gamma lookup tables for each color channel
        for (i in 0..255) {
            val normalizedValue = i / 255.0
            // For example, 128 → (128/255)^1.667 ≈ 0.317 → 0.317×255+0.5 = 81.4, stored as 81; the
            // min keeps the value within 255.
            gammaLUT_R[i] = min(255, (normalizedValue.pow(1.0 / gammaRedFactor) * 255.0 + 0.5).toInt())
            gammaLUT_G[i] = min(255, (normalizedValue.pow(1.0 / gammaGreenFactor) * 255.0 + 0.5).toInt())
            gammaLUT_B[i] = min(255, (normalizedValue.pow(1.0 / gammaBlueFactor) * 255.0 + 0.5).toInt())
        }

        // Apply gamma correction for each pixel
        for (x in 0 until width) {
            for (y in 0 until height) {
                // The per-pixel getPixel/setPixel loop costs time in proportion to the pixel
                // count.
                val pixel = sfBitmap.getPixel(x, y)
                val alpha = Color.alpha(pixel)
                val red = Color.red(pixel)
                val green = Color.green(pixel)
                val blue = Color.blue(pixel)

                val newRed = gammaLUT_R[red]
                val newGreen = gammaLUT_G[green]
                val newBlue = gammaLUT_B[blue]

                // Writes the mapped RGB with the original alpha into the new bitmap; the input
                // bitmap is not changed.
                gammaCorrectedBitmap.setPixel(x, y, Color.argb(alpha, newRed, newGreen, newBlue))
            }
        }
        return gammaCorrectedBitmap
    }

    /**
     * Sends one crop to ML Kit with bottom padding added and a rotation of 0; the result is
     * handled asynchronously by onSingleBarcodeTask.
     */
    private fun decodeWithMlKit(
        recognitionBitmap: Bitmap,
        result: Detection,
        isLongImage: Boolean,
        scaleFactor: Int,
        barcodeType: String,
        isLowLight: Boolean,
        imageType: String,
        listener: OnAnalyzeListener
    ) {
        // The padded copy goes only to ML Kit; the callback receives the unpadded crop for size
        // logging and recycling.
        val mlkitImage = InputImage.fromBitmap(ImageTransforms.addPaddingBottom(recognitionBitmap), 0)

        // Every argument is captured by the callback, so it reports against the detection and
        // flags of this call even if later frames have started.
        BarcodeScannerHolder.barcodeScanner.process(mlkitImage).addOnCompleteListener { task ->
            onSingleBarcodeTask(isLongImage, result, scaleFactor, barcodeType, isLowLight, recognitionBitmap, imageType, listener, task)
        }
    }
}
