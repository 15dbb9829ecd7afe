/*
 * Picks a barcode, camera or text session from the intent's mode, inflates the matching layout,
 * hands the session its camera view and licence key, and attaches a callback that prints every
 * result.
 */
package com.valdetra.example

import android.graphics.Bitmap
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.valdetra.datacapture.R
import com.valdetra.datacapture.barcode.SFBarcodeCaptureSession
import com.valdetra.datacapture.barcode.config.DecodeConfig
import com.valdetra.datacapture.config.TextCaptureConfig
import com.valdetra.datacapture.core.SFBaseCameraCaptureScanSession
import com.valdetra.datacapture.core.camera.ValdetraReader
import com.valdetra.datacapture.model.OneOFManyCodesScanResults
import com.valdetra.datacapture.model.ScanResultSuccess
import com.valdetra.datacapture.text.SFTextCaptureSession

/**
 * A scanning screen as an app writes it: the SDK's camera view from a layout, a scan session made
 * with the licence key, and callbacks that show what was read (here: print it).
 */
class ScanActivity : FragmentActivity() {

    /**
     * Set in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var reader: ValdetraReader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no extra the mode is QRCODE, and on the next line a missing key becomes an empty
        // string that is passed on as it is.
        val mode = intent.getStringExtra(EXTRA_MODE) ?: DecodeConfig.QRCODE.name
        val key = intent.getStringExtra(EXTRA_LICENCE_KEY).orEmpty()
        // Checked in order: a DecodeConfig name, then CAMERA, and anything else goes to
        // TextCaptureConfig.valueOf, which throws IllegalArgumentException for an unknown name, so
        // a bad mode fails onCreate.
        reader = when {
            DecodeConfig.values().any { it.name == mode } -> {
                // Each branch inflates its own layout first, since requireViewById looks up
                // camera_view in it and throws if there is none.
                setContentView(R.layout.example_barcode)
                SFBarcodeCaptureSession.createScanSession(this, key, requireViewById(R.id.camera_view), DecodeConfig.valueOf(mode))
                    .setOnBarcodeScanResultCallback(barcodeCallback)
            }
            mode == MODE_CAMERA -> {
                setContentView(R.layout.example_camera)
                SFBaseCameraCaptureScanSession.createScanSession(this, key, requireViewById<com.valdetra.datacapture.sfcamera.SFCameraView>(R.id.camera_view), 1f)
                    .setOnCameraResultCallback(cameraCallback)
            }
            else -> {
                setContentView(R.layout.example_text)
                SFTextCaptureSession.createScanSession(this, key, requireViewById(R.id.camera_view), TextCaptureConfig.valueOf(mode))
                    .setOnTextScanResultCallback(textCallback)
            }
        }.setPlayBeep(true).setIsContinuousScan(true)
    }

    /**
     * The callbacks are fields set at construction, so they exist before onCreate hands them to a
     * session.
     */
    private val barcodeCallback = object : ValdetraReader.OnBarcodeScanResultCallback {
        override fun onScanResultSuccess(result: ScanResultSuccess) = println("code: ${result.text} (${result.barcodeFormat})")
        override fun onScanResultFailure(error: String) = println("failed: $error")
        override fun onScanBarcodeDetection(isDetected: Boolean) = println("code in sight: $isDetected")
        // All results of a batch on one line, joined with the default separator ", ".
        override fun onBatchScanResultSuccess(result: ArrayList<ScanResultSuccess>) =
            println("codes: " + result.joinToString { "${it.text} (${it.barcodeFormat})" })
        override fun onOneOfManyCodeResult(results: HashSet<OneOFManyCodesScanResults>) = println("selected codes: $results")
        override fun onOneofManyCodeSelected(result: OneOFManyCodesScanResults) = println("selected: $result")
        override fun onOneofManyCodeRemoved(result: OneOFManyCodesScanResults) = println("removed: $result")
    }

    private val textCallback = object : ValdetraReader.OnTextScanResultCallback {
        override fun onScanResultSuccess(result: ValdetraReader.TextScanResult) = println("text: ${result.text} (confidence ${result.confidence})")
        override fun onScanResultFailure(error: String) = println("failed: $error")
    }

    private val cameraCallback = object : ValdetraReader.OnCameraResultCallback {
        override fun onScanResultSuccess(bitmap: Bitmap) = println("picture: ${bitmap.width} x ${bitmap.height}")
        override fun onScanResultFailure(error: String) = println("failed: $error")
    }

    /**
     * Intent extra keys and the camera mode name; ExampleRun fills the extras.
     */
    companion object {
        const val EXTRA_MODE = "mode"
        const val EXTRA_LICENCE_KEY = "licence_key"
        const val MODE_CAMERA = "CAMERA"
    }
}
