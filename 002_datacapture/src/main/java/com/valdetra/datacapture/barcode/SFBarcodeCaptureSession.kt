/*
 * Builds a barcode camera scan session by wrapping the given camera view, decode setting and
 * license key in a BarcodeAnalyzer and passing it to SFBaseCameraCaptureScanSession. The analyzer
 * and the session receive the same activity, view and key, so both work against one camera view.
 */
package com.valdetra.datacapture.barcode

import androidx.fragment.app.FragmentActivity
import com.valdetra.datacapture.barcode.config.DecodeConfig
import com.valdetra.datacapture.barinternal.BarcodeAnalyzer
import com.valdetra.datacapture.core.SFBaseCameraCaptureScanSession
import com.valdetra.datacapture.core.camera.ValdetraReader
import com.valdetra.datacapture.sfbarcode.SFCameraView

object SFBarcodeCaptureSession {
    /**
     * The returned ValdetraReader is whatever the shared session factory builds; only the analyzer
     * is barcode-specific.
     */
    fun createScanSession(
        appContext: FragmentActivity,
        VALDETRA_LICENSE_KEY: String,
        sfCameraView: SFCameraView,
        decodeConfig: DecodeConfig
    ): ValdetraReader = SFBaseCameraCaptureScanSession.createScanSession(
        appContext, VALDETRA_LICENSE_KEY, sfCameraView, BarcodeAnalyzer(
            appContext, sfCameraView,
            decodeConfig,
            VALDETRA_LICENSE_KEY
        )
    )

    /**
     * Same as the overload above, except that setPreZoom is passed on to the session factory.
     */
    fun createScanSession(
        appContext: FragmentActivity,
        VALDETRA_LICENSE_KEY: String,
        sfCameraView: SFCameraView,
        decodeConfig: DecodeConfig,
        setPreZoom : Float
    ): ValdetraReader = SFBaseCameraCaptureScanSession.createScanSession(
        appContext, VALDETRA_LICENSE_KEY, sfCameraView, BarcodeAnalyzer(
            appContext, sfCameraView,
            decodeConfig,
            VALDETRA_LICENSE_KEY
        ),setPreZoom
    )

}
