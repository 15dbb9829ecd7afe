package com.valdetra.datacapture.core.camera.analyze

import androidx.camera.core.Camera
import androidx.camera.core.ImageProxy
import com.valdetra.datacapture.core.camera.ValdetraReader

/**
 * Analyses one camera frame per call. The session hands in the callback the app set for its kind
 * of scan as [callback], and hears back through [listener].
 */
interface Analyzer<out T> {

    /**
     * Runs on the session's single analysis thread, once per frame; the session closes
     * [imageProxy] when this returns, so it must not be kept.
     */
    fun analyze(
        imageProxy: ImageProxy,
        camera: Camera,
        cameraUserConfig: ValdetraReader.CameraUserConfig,
        listener: OnAnalyzeListener,
        callback: Any?
    )

    interface OnAnalyzeListener {
        fun onSuccess(result: String)
        fun onFailure()
        fun onLicenseFailed(message: String)
        fun onPerformCaptureScan()
        fun OnOneTouchCallbackDisable()
        fun OnOneTouchCallbackCompleted()
    }
}
