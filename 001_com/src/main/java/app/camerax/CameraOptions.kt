/*
 * Sets up CameraX use cases with the same three Camera2 capture request options: barcode scene
 * mode, video stabilization on and optical stabilization on. Each method takes a caller's builder,
 * attaches the options through Camera2Interop and then builds it, so Preview and ImageAnalysis ask
 * the camera for the same settings.
 */
package app.camerax

import android.annotation.SuppressLint
import android.hardware.camera2.CaptureRequest
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview

class CameraOptions {

    /**
     * Camera2Interop is an experimental opt-in API, and this annotation silences the lint error
     * raised for using it.
     */
    @SuppressLint("UnsafeOptInUsageError")
    fun buildPreview(
        builder: Preview.Builder
    ): Preview {
        // The extender writes into this builder's configuration, so every option must be set
        // before build() runs.
        val extender = Camera2Interop.Extender(builder)
        extender.setCaptureRequestOption(
            CaptureRequest.CONTROL_SCENE_MODE,
            CaptureRequest.CONTROL_SCENE_MODE_BARCODE
        )

        extender.setCaptureRequestOption(
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
        )

        extender.setCaptureRequestOption(
            CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
            CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
        )

        return builder.build()
    }

    @SuppressLint("UnsafeOptInUsageError")
    fun buildImageAnalysis(
        builder: ImageAnalysis.Builder
    ): ImageAnalysis {
        val extender = Camera2Interop.Extender(builder)
        extender.setCaptureRequestOption(
            CaptureRequest.CONTROL_SCENE_MODE,
            CaptureRequest.CONTROL_SCENE_MODE_BARCODE
        )

        extender.setCaptureRequestOption(
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
        )

        extender.setCaptureRequestOption(
            CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
            CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
        )

        return builder.build()
    }
}
