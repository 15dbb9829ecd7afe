package com.valdetra.datacapture.barinternal

import androidx.camera.core.Camera
import java.util.Locale
import kotlinx.coroutines.delay

internal class ZoomRampDownAction(private val barcodeAnalyzer: BarcodeAnalyzer, private val camera: Camera?) {

    internal suspend fun run() {
        delay(2000)
        var zoomLevel = 1.0f
        for (i in 1..10) {
            // Formatting with Locale.US and parsing back rounds to two decimals, so ten steps of
            // 0.1 from 1.0 give 0.90, 0.80 down to 0.00 without float drift.
            zoomLevel = String.format(Locale.US, "%.2f", zoomLevel - 0.1f).toFloat()
            // Zoom is only applied while it stays above minRampZoom, but the loop still runs
            // all ten steps so the unlock below is reached.
            if (zoomLevel > barcodeAnalyzer.minRampZoom) {
                camera?.cameraControl?.setLinearZoom(zoomLevel)
            }
            // About one camera frame between steps, so each level is applied before the next.
            delay(30)
            if (i == 10) {
                barcodeAnalyzer.zoomLocked = false
            }
        }
    }
}
