/*
 * Runs one camera scan session. On construction it loads OpenCV, posts the licence key with device
 * details to a licence server, and asks CameraX for the process camera provider. Once the provider
 * arrives on the main thread, it binds the back camera to the activity's lifecycle with two use
 * cases: a preview that feeds the view, and an analysis stream that passes frames, one at a time
 * on a single background thread, to the analyzer. Each frame goes with a fresh snapshot of the
 * settings and the app's callback. The licence outcome is written to per-key shared preferences
 * that the licence view model observes, and refusals are shown through the view's message function
 * on the UI thread. The builder-style setters change fields that the next frame's snapshot picks
 * up, while the analyzer answers through the listener methods, which clear the capture request,
 * play the beep or pass on one-touch events.
 */
package com.valdetra.datacapture.core.camera

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.ScaleGestureDetector
import android.view.View
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import api.ApiService
import app.camerax.CameraOptions
import app.datastore.LicenceConfig
import app.datastore.LicenceViewModel
import app.datastore.asLiveData
import app.hardware.DeviceInfoProvider
import app.hardware.LightSensorListener
import app.network.ConnectionState
import com.google.android.material.slider.Slider
import com.google.gson.Gson
import com.valdetra.datacapture.R
import com.valdetra.datacapture.config.VinNumberColorConfig
import com.valdetra.datacapture.core.camera.analyze.Analyzer
import com.valdetra.datacapture.core.camera.manager.BeepManager
import com.valdetra.datacapture.model.subscription.SubscriptionResponse
import com.valdetra.datacapture.utils.ErrorMessageUtils
import com.valdetra.datacapture.utils.PermissionUtils
import java.util.concurrent.Executors
import org.opencv.android.OpenCVLoader
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The scan session every createScanSession builds: binds the camera preview and frame analysis to
 * the activity, validates the licence key, and hands each frame with the reader's settings to the
 * analyzer, together with the callback the app set.
 */
class BaseCameraCaptureScan private constructor(
    private val activity: Activity,
    private val licenseKey: String,
    private val previewView: PreviewView,
    private val showMessage: (Boolean, String) -> Unit,
    val analyzer: Analyzer<Any>,
    private val preZoom: Float?,
    productType: String
) : ValdetraReader(), Analyzer.OnAnalyzeListener {

    /**
     * The barcode view subclasses the document view, so the is check tells them apart: a barcode
     * view reports product type "Barcode", any other document view "Document". The view's
     * setExpiredVisibility becomes showMessage.
     */
    constructor(activity: Activity, licenseKey: String, view: com.valdetra.datacapture.sfdocument.SFCameraView, analyzer: Analyzer<Any>, preZoom: Float? = null) :
            this(activity, licenseKey, view.previewView, view::setExpiredVisibility, analyzer, preZoom, if (view is com.valdetra.datacapture.sfbarcode.SFCameraView) "Barcode" else "Document")

    /**
     * ID card views always report product type "IDCard".
     */
    constructor(activity: Activity, licenseKey: String, view: com.valdetra.datacapture.sfidcard.SFCameraView, analyzer: Analyzer<Any>, preZoom: Float? = null) :
            this(activity, licenseKey, view.previewView, view::setExpiredVisibility, analyzer, preZoom, "IDCard")

    /**
     * The camera-capture view subclasses the text view, so it reports "Camera" and any other text
     * view reports "Text".
     */
    constructor(activity: Activity, licenseKey: String, view: com.valdetra.datacapture.sftext.SFCameraView, analyzer: Analyzer<Any>, preZoom: Float? = null) :
            this(activity, licenseKey, view.previewView, view::setExpiredVisibility, analyzer, preZoom, if (view is com.valdetra.datacapture.sfcamera.SFCameraView) "Camera" else "Text")

    /**
     * Every analyze call runs on this one thread, so frames are analysed one after another and off
     * the main thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set once the provider future completes; while it is null, bindCamera returns without
     * binding.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Assigned by bindCamera; until then the zoom, torch and slider handlers that use ?. do
     * nothing.
     */
    private var camera: Camera? = null
    /**
     * Holds whichever result callback was set last, because every setOn...Callback writes this one
     * field; it reaches the analyzer untyped.
     */
    private var callback: Any? = null
    private var oneTouchCallback: OnOneTouchCallback? = null
    /**
     * Non-null only while auto flashlight is on; setAutoFlashlight stops and replaces it.
     */
    private var lightSensorListener: LightSensorListener? = null

    /**
     * A BeepManager's sound is fixed when it is made, so setBeepSoundResource replaces this
     * instance instead of changing it.
     */
    private var beepManager = BeepManager(activity, R.raw.beep)
    private var beepSoundResource: Int? = null
    private var playBeep = true
    private var vibrate = false
    private var isContinuousScan = true
    /**
     * Raised by captureToScan or captureBatchInventory, and cleared when the analyzer calls
     * onSuccess or onPerformCaptureScan.
     */
    private var isPerformCaptureScan = false
    private var autoZoom = false
    /**
     * Raised by performOneTouchClick and cleared when the analyzer calls
     * OnOneTouchCallbackDisable.
     */
    private var isOneTouchZoomEnabled = false
    /**
     * Target size for both preview and analysis; setCameraResolution rebinds the camera so that a
     * new value takes effect.
     */
    private var resolution = CameraResolutionConfig.FULL_HD_1080P
    private var isDataTracking = false
    private var enableTirePreProcessing = false
    private var enableTireAngleDetection = false
    private var enableLocationTracking = false
    private var isEnhanceTextResult = false
    private var echanceTextCount = 0
    private var vinNumberColor = VinNumberColorConfig.BLACK
    private var switchCategory = ""
    private var autoExposure = false
    private var isBatchScanning = false
    private var oneToManyCodes = false
    private var oneToManyCodesKeepCurrent = false
    private var confidence = 0f
    private var splitView = false
    private var qrBarcodeDetection = false

    /**
     * Refreshed by cameraUserConfig on every frame; other classes can read it, but only this class
     * writes it.
     */
    var connectionState = ConnectionState.DISCONNECTED
        private set

    /** The licence answer the analyzers read; empty until the licence server accepts the key. */
    private var licenseInfo = ""
    /**
     * Last refusal message; onLicenseFailed shows it in place of the analyzer's "InProgress"
     * placeholder.
     */
    private var licenceMessage = ErrorMessageUtils.Error_0
    /**
     * The file name includes the key, so each key keeps its own expiry and restriction values.
     */
    private val licencePrefs = activity.getSharedPreferences("licence_$licenseKey", Context.MODE_PRIVATE)
    /**
     * LiveData over the same preferences, so what validateLicense and refuseLicense write reaches
     * observers; the first element of each default is the preference key that those edits use.
     */
    val licenceViewModel = LicenceViewModel().apply {
        expiryDate = licencePrefs.asLiveData(LicenceConfig.expiryDateDefault)
        expiryMessage = licencePrefs.asLiveData(LicenceConfig.expiryMessageDefault)
        expiryDays = licencePrefs.asLiveData(LicenceConfig.defaultExpiryDays)
        restrictScan = licencePrefs.asLiveData(LicenceConfig.restrictScanDefault)
    }

    /**
     * Runs after the property initializers above, so the preferences and view model exist before
     * validation writes to them. The licence call returns at once, so the camera starts while it
     * is pending and early frames carry an empty licenseInfo.
     */
    init {
        OpenCVLoader.initLocal()
        validateLicense(productType)
        startCamera()
    }

    /**
     * An empty key is refused at once with no request. Otherwise the key and device details go to
     * the base URL named by the LICENSE_SERVER_URL_SETTING system property, or to the default when
     * that property is unset.
     */
    private fun validateLicense(productType: String) {
        if (licenseKey.isEmpty()) {
            refuseLicense(ErrorMessageUtils.Error_12)
            return
        }
        val deviceInfo = DeviceInfoProvider.createDeviceInfo(activity, productType)
        // Gson round trip turns the device info into a map of its fields for the request body; by
        // Gson's default, null fields are left out of the map.
        @Suppress("UNCHECKED_CAST")
        val body = Gson().fromJson(Gson().toJson(deviceInfo), HashMap::class.java) as HashMap<String, String>
        Retrofit.Builder()
            .baseUrl(System.getProperty(LICENSE_SERVER_URL_SETTING, DEFAULT_LICENSE_SERVER_URL)!!)
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(ApiService::class.java)
            .validateLicenseKey(licenseKey, body)
            .enqueue(object : Callback<SubscriptionResponse> {
                // A reply without a result counts as a refusal, using the server's message if it
                // has one and Error_9 if not; this includes an unsuccessful HTTP reply, for which
                // Retrofit's body() is null.
                override fun onResponse(call: Call<SubscriptionResponse>, response: Response<SubscriptionResponse>) {
                    val answer = response.body()
                    val result = answer?.result
                    if (result == null) {
                        refuseLicense(answer?.message ?: ErrorMessageUtils.Error_9)
                    } else {
                        // Accepted: store the end date and lift the scan restriction, then give
                        // the analyzers the api key; a missing apikey leaves licenseInfo empty.
                        licencePrefs.edit()
                            .putString(LicenceConfig.expiryDateDefault.first, result.subscriptionEndDate)
                            .putBoolean(LicenceConfig.restrictScanDefault.first, false)
                            .apply()
                        licenseInfo = answer.apikey.orEmpty()
                    }
                }

                // Reached when no reply could be got or read, for example with no network; it is
                // refused with Error_19.
                override fun onFailure(call: Call<SubscriptionResponse>, t: Throwable) {
                    refuseLicense(ErrorMessageUtils.Error_19)
                }
            })
    }

    /**
     * Keeps the message for later onLicenseFailed calls, saves the message and the restriction
     * flag with apply (written in the background), and shows the message on the UI thread because
     * this can run from a network callback.
     */
    private fun refuseLicense(message: String) {
        licenceMessage = message
        licencePrefs.edit()
            .putString(LicenceConfig.expiryMessageDefault.first, message)
            .putBoolean(LicenceConfig.restrictScanDefault.first, true)
            .apply()
        activity.runOnUiThread { showMessage(true, message) }
    }

    /**
     * The listener runs on the main executor, where CameraX binding must happen, whenever the
     * provider future completes.
     */
    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(activity)
        providerFuture.addListener({
            cameraProvider = providerFuture.get()
            bindCamera()
        }, ContextCompat.getMainExecutor(activity))
    }

    /**
     * The suppression covers setTargetResolution. unbindAll removes the earlier use cases first,
     * so calling this again, as setCameraResolution does, replaces the binding instead of adding
     * to it. A resolution set before the provider is ready is only stored, and the provider
     * listener later binds with it.
     */
    @Suppress("DEPRECATION")
    private fun bindCamera() {
        val provider = cameraProvider ?: return
        val options = CameraOptions()
        val preview = options.buildPreview(Preview.Builder().setTargetResolution(resolution.size))
        preview.setSurfaceProvider(previewView.surfaceProvider)
        // KEEP_ONLY_LATEST drops frames that arrive while one is being analysed, so the analyzer
        // always gets the newest frame and no queue builds up.
        val imageAnalysis = options.buildImageAnalysis(
            ImageAnalysis.Builder()
                .setTargetResolution(resolution.size)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        )
        // use closes each frame after analyze returns, which lets CameraX deliver the next one;
        // the settings snapshot is rebuilt per frame, so setter changes apply from the next frame.
        imageAnalysis.setAnalyzer(executor) { imageProxy ->
            imageProxy.use { analyzer.analyze(it, camera!!, cameraUserConfig(), this, callback) }
        }
        provider.unbindAll()
        // Throws unless the activity is a LifecycleOwner; the camera then opens and closes with
        // that lifecycle.
        camera = provider.bindToLifecycle(activity as LifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis)
        // Applied on every bind, so a rebind sets the zoom back to preZoom.
        preZoom?.let { camera?.cameraControl?.setZoomRatio(it) }
    }

    /**
     * Called for every frame on the analysis thread, so connectivity and location are looked up
     * again each time. With no location, both coordinates are passed as 0.0. The arguments are
     * positional and must follow CameraUserConfig's parameter order.
     */
    private fun cameraUserConfig(): CameraUserConfig {
        connectionState = currentConnectionState()
        val location = lastKnownLocation()
        return CameraUserConfig(
            isContinuousScan, isPerformCaptureScan, autoZoom, isOneTouchZoomEnabled, resolution.size,
            connectionState.connected, beepManager, licenseInfo, beepSoundResource, playBeep, vibrate,
            isDataTracking, enableTirePreProcessing, enableTireAngleDetection,
            location?.latitude ?: 0.0, location?.longitude ?: 0.0,
            isEnhanceTextResult, echanceTextCount, vinNumberColor, switchCategory
        )
    }

    /**
     * Only CONNECTED and DISCONNECTING carry over; no active network (null) and every other state,
     * such as CONNECTING or SUSPENDED, become DISCONNECTED.
     */
    @Suppress("DEPRECATION")
    private fun currentConnectionState(): ConnectionState {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return when (connectivityManager.activeNetworkInfo?.state) {
            NetworkInfo.State.CONNECTED -> ConnectionState.CONNECTED
            NetworkInfo.State.DISCONNECTING -> ConnectionState.DISCONNECTING
            else -> ConnectionState.DISCONNECTED
        }
    }

    /**
     * Returns null unless tracking is on and fine location is granted; the lint suppression rests
     * on that check. It takes the first enabled provider that has a cached fix and never asks for
     * a new one, so with nothing cached it returns null.
     */
    @SuppressLint("MissingPermission")
    private fun lastKnownLocation(): android.location.Location? {
        if (!enableLocationTracking ||
            !PermissionUtils.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        ) return null
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.getProviders(true).firstNotNullOfOrNull { locationManager.getLastKnownLocation(it) }
    }

    // ── OnAnalyzeListener ────────────────────────────────────────────

    override fun onSuccess(result: String) {
        // One beep per success, then the capture request is cleared, so one captureToScan gives
        // one capture; the result text is not used here.
        beepManager.playBeepSoundAndVibrate()
        isPerformCaptureScan = false
    }

    /**
     * A failed frame changes no state here; frames keep reaching the analyzer.
     */
    override fun onFailure() {}

    /**
     * Example: while validation is still pending, "InProgress" shows licenceMessage, which is
     * still Error_0 until refuseLicense replaces it.
     */
    override fun onLicenseFailed(message: String) {
        val shown = if (message == "InProgress") licenceMessage else message
        activity.runOnUiThread { showMessage(true, shown) }
    }

    /**
     * Clears the capture request without a beep.
     */
    override fun onPerformCaptureScan() {
        isPerformCaptureScan = false
    }

    override fun OnOneTouchCallbackDisable() {
        isOneTouchZoomEnabled = false
    }

    override fun OnOneTouchCallbackCompleted() {
        // The app's one-touch callback is called on the UI thread, whatever thread the analyzer
        // reports from.
        activity.runOnUiThread { oneTouchCallback?.onCompleted() }
    }

    // ── ValdetraReader ───────────────────────────────────────────────

    override fun bindSliderView(v: Slider?): ValdetraReader = apply {
        // Maps the slider linearly onto CameraX's 0 to 1 linear zoom: with valueFrom 0 and valueTo
        // 10, the value 5 gives 0.5.
        v?.addOnChangeListener { slider, value, _ ->
            camera?.cameraControl?.setLinearZoom((value - slider.valueFrom) / (slider.valueTo - slider.valueFrom))
        }
    }

    override fun bindFlashlightView(v: View?): ValdetraReader = apply {
        v?.setOnClickListener {
            // Torch ON turns it off; any other state, including a value not yet known (null),
            // turns it on.
            camera?.let { it.cameraControl.enableTorch(it.cameraInfo.torchState.value != TorchState.ON) }
        }
    }

    /**
     * Both the field and the manager are updated: the field goes into each settings snapshot and
     * is copied when a new manager is made.
     */
    override fun setVibrate(vibrate: Boolean): ValdetraReader = apply {
        this.vibrate = vibrate
        beepManager.isVibrate = vibrate
    }

    override fun setPlayBeep(playBeep: Boolean): ValdetraReader = apply {
        this.playBeep = playBeep
        beepManager.isPlayBeep = playBeep
    }

    /**
     * The new manager takes the current beep and vibrate choices, and frames after this get it
     * through cameraUserConfig.
     */
    override fun setBeepSoundResource(beepSoundResource: Int): ValdetraReader = apply {
        this.beepSoundResource = beepSoundResource
        beepManager = BeepManager(activity, beepSoundResource).apply {
            isPlayBeep = playBeep
            isVibrate = vibrate
        }
    }

    override fun setAutoFlashlight(autoFlash: Boolean): ValdetraReader = apply {
        // The old listener is stopped first so that two sensors never drive the torch at once.
        lightSensorListener?.stop()
        lightSensorListener = if (!autoFlash) null else LightSensorListener(activity).apply {
            callback = object : LightSensorListener.LightCallback {
                override fun onThresholdCrossed(isLowLight: Boolean) {
                    // The torch follows the sensor: on when the light crosses into low, off when
                    // it crosses back.
                    camera?.cameraControl?.enableTorch(isLowLight)
                }
            }
            start()
        }
    }

    override fun setAutoExposure(autoExposure: Boolean): ValdetraReader = apply { this.autoExposure = autoExposure }

    override fun setAutoZoom(autoZoom: Boolean): ValdetraReader = apply { this.autoZoom = autoZoom }

    /**
     * Starts one-touch zoom for the following frames and tells the app at once on the calling
     * thread; the analyzer later ends it through the two OnOneTouch listener methods.
     */
    override fun performOneTouchClick(): ValdetraReader = apply {
        isOneTouchZoomEnabled = true
        oneTouchCallback?.onStarted()
    }

    override fun setIsContinuousScan(isContinuousScan: Boolean): ValdetraReader = apply { this.isContinuousScan = isContinuousScan }

    override fun setVinNumberColor(selectedVinNumberColorConfig: VinNumberColorConfig): ValdetraReader =
        apply { vinNumberColor = selectedVinNumberColorConfig }

    override fun setIsBatchScanning(isBatchScanning: Boolean): ValdetraReader = apply { this.isBatchScanning = isBatchScanning }

    override fun setEnableDataTracking(isDataTracking: Boolean): ValdetraReader = apply { this.isDataTracking = isDataTracking }

    override fun setOneToManyCodes(enableOnetoManyCodes: Boolean): ValdetraReader = apply { oneToManyCodes = enableOnetoManyCodes }

    override fun setOneToManyCodesKeepCurrent(oneOfManyKeepCurrent: Boolean): ValdetraReader =
        apply { oneToManyCodesKeepCurrent = oneOfManyKeepCurrent }

    override fun resetOneToManyCodes(): ValdetraReader = this

    /**
     * The request stays raised across frames until the analyzer reports back.
     */
    override fun captureToScan() {
        isPerformCaptureScan = true
    }

    override fun captureBatchInventory() {
        // Batch mode stays on after the capture; only the capture request is cleared by the
        // analyzer.
        isBatchScanning = true
        isPerformCaptureScan = true
    }

    override fun updateConfidenceValue(confidence: Float): ValdetraReader = apply { this.confidence = confidence }

    @SuppressLint("ClickableViewAccessibility")
    override fun enableTouchZoom(enableTouchZoom: Boolean): ValdetraReader = apply {
        val scaleDetector = ScaleGestureDetector(activity, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // Returning false before a zoom state is known makes the detector keep
                // accumulating the scale until a later event is handled.
                val zoom = camera?.cameraInfo?.zoomState?.value ?: return false
                // Scales the current ratio: a ratio of 2.0 with a scale factor of 1.1 asks for
                // 2.2.
                camera?.cameraControl?.setZoomRatio(zoom.zoomRatio * detector.scaleFactor)
                return true
            }
        })
        // false removes the touch listener entirely, which also ends pinch zoom.
        previewView.setOnTouchListener(if (!enableTouchZoom) null else View.OnTouchListener { _, event ->
            scaleDetector.onTouchEvent(event)
        })
    }

    override fun enableSplitView(enableSplitView: Boolean): ValdetraReader = apply { splitView = enableSplitView }

    override fun setQrBarcodeDetection(isQrBarcodeDetection: Boolean): ValdetraReader = apply { qrBarcodeDetection = isQrBarcodeDetection }

    /**
     * Each result-callback setter below writes the same field, so only the last one set reaches
     * the analyzer.
     */
    override fun setOnBarcodeScanResultCallback(callback: OnBarcodeScanResultCallback): ValdetraReader = apply { this.callback = callback }

    override fun setOnIDCardScanResultCallback(callback: OnIDCardScanResultCallback): ValdetraReader = apply { this.callback = callback }

    override fun setOnOneTouchCallback(onOneTouchCallback: OnOneTouchCallback): ValdetraReader = apply { oneTouchCallback = onOneTouchCallback }

    override fun setOnTextScanResultCallback(callback: OnTextScanResultCallback): ValdetraReader = apply { this.callback = callback }

    override fun setOnCameraResultCallback(callback: OnCameraResultCallback): ValdetraReader = apply { this.callback = callback }

    override fun setOnTextComponentScanResultCallback(callback: OnTextComponentScanResultCallback): ValdetraReader =
        apply { this.callback = callback }

    override fun setOnTextComponentVinPlateScanResultCallback(callback: OnTextComponentVinPlateScanResultCallback): ValdetraReader =
        apply { this.callback = callback }

    override fun setOnTextComponentVinStickerScanResultCallback(callback: OnTextComponentVinStickerScanResultCallback): ValdetraReader =
        apply { this.callback = callback }

    override fun setOnWebServiceScanResultCallback(callback: OnWebServiceScanResultCallback): ValdetraReader = apply { this.callback = callback }

    override fun setEnableTireAngleDetection(enableTireAngleDetection: Boolean): ValdetraReader =
        apply { this.enableTireAngleDetection = enableTireAngleDetection }

    override fun setEnableTirePreProcessing(enableTirePreProcessing: Boolean): ValdetraReader =
        apply { this.enableTirePreProcessing = enableTirePreProcessing }

    override fun setEnableLocationTracking(enableLocationTracking: Boolean): ValdetraReader =
        apply { this.enableLocationTracking = enableLocationTracking }

    override fun setEnhanceTextResult(isEnhanceTextResult: Boolean): ValdetraReader = apply { this.isEnhanceTextResult = isEnhanceTextResult }

    override fun setEchanceTextCount(echanceTextCount: Int): ValdetraReader = apply { this.echanceTextCount = echanceTextCount }

    override fun setSwitchCategory(switchCategory: String): ValdetraReader = apply { this.switchCategory = switchCategory }

    override fun setCameraResolution(size: CameraResolutionConfig): ValdetraReader = apply {
        resolution = size
        // Rebinds at once so that the new size applies to both preview and analysis.
        bindCamera()
    }

    companion object {
        /** The system property that points sessions at a licence server. */
        const val LICENSE_SERVER_URL_SETTING = "valdetra.licence.url"
        /**
         * Used when the system property is not set.
         */
        const val DEFAULT_LICENSE_SERVER_URL = "https://licence-service.example/"
    }
}
