/*
 * Declares the abstract contract for a camera reader, with no logic of its own: callers configure
 * it through setters that each return a ValdetraReader, so calls can be chained. captureToScan and
 * captureBatchInventory start a capture and return nothing, so they end such a chain. Results come
 * back through nested callback interfaces, one per scan kind, and each carries one of the nested
 * data classes. CameraUserConfig groups the reader's settings into a single value, and
 * CameraResolutionConfig limits resolution choices to four fixed preview sizes.
 */
package com.valdetra.datacapture.core.camera

import android.graphics.Bitmap
import android.util.Size
import android.view.View
import com.google.android.material.slider.Slider
import com.valdetra.datacapture.config.VinNumberColorConfig
import com.valdetra.datacapture.core.camera.manager.BeepManager
import com.valdetra.datacapture.model.OneOFManyCodesScanResults
import com.valdetra.datacapture.model.ScanResultSuccess

abstract class ValdetraReader : ICamera, ICameraControl {

    /**
     * These companion values are var, not const, so any code can reassign them for every reader in
     * the process; readers of these values must not assume they stay fixed.
     */
    companion object {
        var SCAN_RESULT = "SCAN_RESULT"
        /**
         * The front and back lens selectors are plain Ints with distinct values, so any other Int
         * passed where a lens is expected is not rejected by type.
         */
        var LENS_FACING_FRONT = 0
        var LENS_FACING_BACK = 1
    }

    /**
     * Accepts a null Slider, so implementations must tolerate having no slider bound.
     */
    abstract fun bindSliderView(v: Slider?): ValdetraReader
    abstract fun bindFlashlightView(v: View?): ValdetraReader
    abstract fun setVibrate(vibrate: Boolean): ValdetraReader
    abstract fun setPlayBeep(playBeep: Boolean): ValdetraReader
    abstract fun setBeepSoundResource(beepSoundResource: Int): ValdetraReader
    abstract fun setAutoFlashlight(autoFlash: Boolean): ValdetraReader
    abstract fun setAutoExposure(autoExposure: Boolean): ValdetraReader
    abstract fun setAutoZoom(autoZoom: Boolean): ValdetraReader
    abstract fun performOneTouchClick(): ValdetraReader
    abstract fun setIsContinuousScan(isContinuousScan: Boolean): ValdetraReader
    abstract fun setVinNumberColor(selectedVinNumberColorConfig: VinNumberColorConfig): ValdetraReader
    abstract fun setIsBatchScanning(isBatchScanning: Boolean): ValdetraReader
    abstract fun setEnableDataTracking(isDataTracking: Boolean): ValdetraReader
    abstract fun setOneToManyCodes(enableOnetoManyCodes: Boolean): ValdetraReader
    abstract fun setOneToManyCodesKeepCurrent(oneOfManyKeepCurrent: Boolean): ValdetraReader
    abstract fun resetOneToManyCodes(): ValdetraReader
    /**
     * Returns Unit rather than the reader, so this call cannot be followed by further chained
     * setters.
     */
    abstract fun captureToScan()
    abstract fun captureBatchInventory()
    abstract fun updateConfidenceValue(confidence: Float): ValdetraReader
    abstract fun enableTouchZoom(enableTouchZoom: Boolean): ValdetraReader
    abstract fun enableSplitView(enableSplitView: Boolean): ValdetraReader
    abstract fun setQrBarcodeDetection(isQrBarcodeDetection: Boolean): ValdetraReader
    abstract fun setOnBarcodeScanResultCallback(callback: OnBarcodeScanResultCallback): ValdetraReader
    abstract fun setOnIDCardScanResultCallback(callback: OnIDCardScanResultCallback): ValdetraReader
    abstract fun setOnOneTouchCallback(onOneTouchCallback: OnOneTouchCallback): ValdetraReader
    abstract fun setOnTextScanResultCallback(callback: OnTextScanResultCallback): ValdetraReader
    abstract fun setOnCameraResultCallback(callback: OnCameraResultCallback): ValdetraReader
    abstract fun setOnTextComponentScanResultCallback(
        callback: OnTextComponentScanResultCallback
    ): ValdetraReader

    abstract fun setOnTextComponentVinPlateScanResultCallback(
        callback: OnTextComponentVinPlateScanResultCallback
    ): ValdetraReader

    abstract fun setOnTextComponentVinStickerScanResultCallback(
        callback: OnTextComponentVinStickerScanResultCallback
    ): ValdetraReader

    abstract fun setOnWebServiceScanResultCallback(callback: OnWebServiceScanResultCallback): ValdetraReader
    abstract fun setEnableTireAngleDetection(enableTireAngleDetection: Boolean): ValdetraReader
    abstract fun setEnableTirePreProcessing(enableTirePreProcessing: Boolean): ValdetraReader
    abstract fun setEnableLocationTracking(enableLocationTracking: Boolean): ValdetraReader
    abstract fun setEnhanceTextResult(isEnhanceTextResult: Boolean): ValdetraReader
    /**
     * Takes the count as a raw Int; no range is enforced by the signature, so zero or negative
     * values reach the implementation unchecked.
     */
    abstract fun setEchanceTextCount(echanceTextCount: Int): ValdetraReader
    abstract fun setSwitchCategory(switchCategory: String): ValdetraReader
    /**
     * Takes the enum rather than a raw Size, so only the four listed resolutions can be requested.
     */
    abstract fun setCameraResolution(size: CameraResolutionConfig): ValdetraReader

    interface OnOneTouchCallback {
        fun onStarted()
        fun onCompleted()
    }

    /**
     * Receivers must implement all seven methods, including batch and one-of-many events, even
     * when only single scans are used.
     */
    interface OnBarcodeScanResultCallback {
        fun onScanResultSuccess(result: ScanResultSuccess)
        fun onScanResultFailure(error: String)
        fun onScanBarcodeDetection(isDetected: Boolean)
        fun onBatchScanResultSuccess(result: ArrayList<ScanResultSuccess>)
        /**
         * A HashSet carries no ordering, so receivers cannot rely on the order codes were
         * detected.
         */
        fun onOneOfManyCodeResult(results: HashSet<OneOFManyCodesScanResults>)
        fun onOneofManyCodeSelected(result: OneOFManyCodesScanResults)
        fun onOneofManyCodeRemoved(result: OneOFManyCodesScanResults)
    }

    interface OnIDCardScanResultCallback {
        fun onScanResultSuccess(result: IDCardScanResult)
    }

    /**
     * All thirteen fields are mutable and default to null, so a partially filled card is valid;
     * equals and hashCode are still generated from every field, Bitmaps included, so changing a
     * field after adding the object to a hash set breaks lookups.
     */
    data class IDCardScanResult(
        var dob: String? = null,
        var uniqueId: String? = null,
        var name: String? = null,
        var sex: String? = null,
        var year: String? = null,
        var address: String? = null,
        var frontImage: Bitmap? = null,
        var backImage: Bitmap? = null,
        var profileImage: Bitmap? = null,
        var fathername: String? = null,
        var dateOfIssue: String? = null,
        var validTill: String? = null,
        var bloodGroup: String? = null
    ) {
        // Keeps the default object string instead of listing the card's fields
        override fun toString(): String {
            return super.toString()
        }
    }

    /**
     * Every field defaults to null, so a result can be built empty and filled as values arrive;
     * latitudeObj and longitudeObj stay null unless set.
     */
    data class TextScanResult(
        var text: String? = null,
        var image: Bitmap? = null,
        var rawtext: String? = null,
        var confidence: Float? = null,
        var unprocessResult: String? = null,
        var latitudeObj: Double? = null,
        var longitudeObj: Double? = null
    )

    /**
     * The default list is a new empty ArrayList for each instance, so suggestions are never shared
     * between results.
     */
    data class TextComponentScanResult(
        var text: String? = null,
        var image: Bitmap? = null,
        var suggestedResults: ArrayList<String> = arrayListOf()
    )

    /**
     * typ, vin and gvm are non-null and must be supplied; gcw and the five axle values may be null
     * when not read.
     */
    data class VinPlateFullScanResult(
        val typ: String,
        val vin: String,
        val gvm: String,
        val gcw: String?,
        val axle1: String?,
        val axle2: String?,
        val axle3: String?,
        val axle4: String?,
        val axle5: String?,
        val suggestedTypResults: ArrayList<String>,
        val suggestedVinResults: ArrayList<String>
    )

    /**
     * Holds one Boolean for each of the nine scalar fields of VinPlateFullScanResult, with no
     * entry for the two suggestion lists.
     */
    data class VinPlateFullStatusResult(
        val typ: Boolean,
        val vin: Boolean,
        val gvm: Boolean,
        val gcw: Boolean,
        val axle1: Boolean,
        val axle2: Boolean,
        val axle3: Boolean,
        val axle4: Boolean,
        val axle5: Boolean
    )

    /**
     * vin, date and category are required; the remaining four text fields are nullable.
     */
    data class VinStickerFullScanResult(
        val vin: String,
        val date: String,
        val category: String,
        val gcw: String?,
        val axleOneByTwo: String?,
        val axleThreeByFour: String?,
        val type: String?,
        val suggestedTypResults: ArrayList<String>,
        val suggestedVinResults: ArrayList<String>
    )

    /**
     * Mirrors the seven scalar fields of VinStickerFullScanResult one-to-one, leaving out the two
     * suggestion lists.
     */
    data class VinStickerFullStatusResult(
        val vin: Boolean,
        val date: Boolean,
        val category: Boolean,
        val gcw: Boolean,
        val axleOneByTwo: Boolean,
        val axleThreeByFour: Boolean,
        val type: Boolean
    )

    /**
     * Mixes val and var: location, text-enhancement and VIN colour settings can change after
     * construction while the rest stay fixed; as a data class its equality also compares
     * mBeepManager.
     */
    data class CameraUserConfig(
        val isContinuousScan: Boolean,
        val isPerformCaptureScan: Boolean,
        val autoZoom: Boolean,
        val isOneTouchZoomEnabled: Boolean,
        val selectedResolution: Size,
        val isNetworkAvailable: Boolean,
        val mBeepManager: BeepManager?,
        val licenseInfo: String,
        val beepSoundResource: Int?,
        val playBeep: Boolean,
        val vibrate: Boolean,
        val isDataTracking: Boolean,
        val enableTirePreProcessing: Boolean,
        val enableTireAngleDetection: Boolean,
        var latitudeObj: Double,
        var longitudeObj: Double,
        var isEnhanceTextResult: Boolean,
        var echanceTextCount: Int,
        var selectedVinNumberColorConfig: VinNumberColorConfig,
        val switchCategory: String

    )

    /**
     * Success delivers only the captured Bitmap, with no recognised text.
     */
    interface OnCameraResultCallback {
        fun onScanResultSuccess(bitmap: Bitmap)
        fun onScanResultFailure(error: String)
    }

    interface OnWebServiceScanResultCallback {
        fun onScanResultSuccess(result: WebServiceScanResult)
        fun onScanResultFailure(error: String)
    }

    interface OnTextComponentVinPlateScanResultCallback {
        fun onScanResultSuccess(result: VinPlateFullScanResult)
        fun onScanResultStatus(result: VinPlateFullStatusResult)
        fun onScanResultFailure(error: String)
    }

    interface OnTextComponentVinStickerScanResultCallback {
        fun onScanResultSuccess(result: VinStickerFullScanResult)
        fun onScanResultStatus(result: VinStickerFullStatusResult)
        fun onScanResultFailure(error: String)
    }


    interface OnTextScanResultCallback {
        fun onScanResultSuccess(result: TextScanResult)
        fun onScanResultFailure(error: String)
    }

    interface OnTextComponentScanResultCallback {
        fun onScanResultSuccess(result: TextComponentScanResult)
        fun onScanResultFailure(error: String)
    }

    /**
     * android.util.Size takes width then height, so every entry is portrait with the short side
     * first; HD_720P, FULL_HD_1080P and UHD_4K share 9:16 (720/1280 = 0.5625), while SD_480P is
     * 3:4 (480/640 = 0.75).
     */
    enum class CameraResolutionConfig(val size: Size) {
        SD_480P(Size(480, 640)),      // 0.3 MP
        HD_720P(Size(720, 1280)),     // 0.9 MP
        FULL_HD_1080P(Size(1080, 1920)), // 2.1 MP
        UHD_4K(Size(2160, 3840));      // 8.3 MP
    }

    /**
     * Both fields are nullable with null defaults, so a result may carry text, an image, both or
     * neither.
     */
    data class WebServiceScanResult(
        var text: String? = null,
        var image: Bitmap? = null

    )
}
