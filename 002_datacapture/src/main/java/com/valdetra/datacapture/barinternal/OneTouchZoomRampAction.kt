/*
 * After a five-second wait, steps the camera zoom down from baseZoom plus the shared offset. It
 * takes 100 steps of 0.01, 30 ms apart, then unlocks zoom on the analyzer and notifies the
 * listener.
 */
package com.valdetra.datacapture.barinternal

import androidx.camera.core.Camera
import com.valdetra.datacapture.core.camera.analyze.Analyzer.OnAnalyzeListener
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal class OneTouchZoomRampAction(
    private val zoomOffset: Ref.FloatRef,
    private val baseZoom : Float,
    private val barcodeAnalyzer: BarcodeAnalyzer,
    private val camera: Camera?,
    private val listener: OnAnalyzeListener?
) {

    internal suspend fun run() {
        delay(5000)
        for (i in 1..100) {
            // The offset is a shared Ref.FloatRef, so each decrement is also seen by whoever holds
            // the same ref.
            zoomOffset.element = zoomOffset.element - 0.01f
            // Locale.US keeps a dot decimal so toFloat can parse it. For example, baseZoom 0.5
            // with offset 0.2 gives 0.69 on the first step.
            val zoomLevel = String.format(Locale.US, "%.2f", baseZoom.plus(zoomOffset.element)).toFloat()
            // Levels at or below minRampZoom are skipped, but the loop keeps running, so step 100
            // still unlocks zoom.
            if (zoomLevel > barcodeAnalyzer.minRampZoom) {
                camera?.cameraControl?.setLinearZoom(zoomLevel)
            }
            // About one camera frame between steps, so each level is applied before the next.
            delay(30)
            if (i == 100) {
                barcodeAnalyzer.zoomLocked = false
                listener?.OnOneTouchCallbackCompleted()
            }
        }
    }
}
