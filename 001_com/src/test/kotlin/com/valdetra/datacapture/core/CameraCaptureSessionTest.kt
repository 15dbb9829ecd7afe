/*
 * Runs a plain camera capture session from start to finish under Robolectric. The session is built
 * on a shown camera view, with a callback that records each success bitmap and each failure
 * message. The licence gate is opened straight on the analyzer. Then three uniformly coloured
 * upright frames go in: bright grey, dim grey and black. The test expects cropped bitmaps for the
 * two grey frames, in delivery order, and a single failure for the black one.
 */
package com.valdetra.datacapture.core

import android.graphics.Bitmap
import android.graphics.Color
import com.valdetra.datacapture.ScanTestSupport
import com.valdetra.datacapture.core.camera.BaseCameraCaptureScan
import com.valdetra.datacapture.core.camera.ValdetraReader
import com.valdetra.datacapture.sfcamera.SFCameraView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraCaptureSessionTest {

    /**
     * Filled in delivery order, so results[0] is the bright frame and results[1] the dim one.
     */
    private val results = ArrayList<Bitmap>()
    private val failures = ArrayList<String>()
    private val callback = object : ValdetraReader.OnCameraResultCallback {
        override fun onScanResultSuccess(bitmap: Bitmap) {
            results.add(bitmap)
        }

        override fun onScanResultFailure(error: String) {
            failures.add(error)
        }
    }

    /**
     * Releases the camera after each test, so the next session does not find it still bound.
     */
    @After
    fun tearDown() = ScanTestSupport.shutdownCamera()

    @Test
    fun framesComeBackCroppedAndDarkFramesFail() {
        val activity = ScanTestSupport.startActivity()
        val view = ScanTestSupport.show(activity, ::SFCameraView)
        val reader = SFBaseCameraCaptureScanSession.createScanSession(activity, "key", view, 1f)
            .setOnCameraResultCallback(callback)
        // With the gate closed, frames would be refused until the licence server accepts the key,
        // and no result would arrive.
        ScanTestSupport.openLicenceGate((reader as BaseCameraCaptureScan).analyzer)

        ScanTestSupport.deliver(activity, ScanTestSupport.plainPicture(480, 640, Color.rgb(200, 200, 200)))
        ScanTestSupport.deliver(activity, ScanTestSupport.plainPicture(480, 640, Color.rgb(40, 40, 40)))
        // The black frame is the only one that gives no bitmap; it ends in the single failure
        // message checked below.
        ScanTestSupport.deliver(activity, ScanTestSupport.plainPicture(480, 640, Color.BLACK))

        assertEquals(2, results.size)
        // The default window keeps 90 % of the height and 5 % of the width away: 480 x 640 upright
        // gives a 456 x 64 crop.
        assertEquals(456 to 64, results[0].width to results[0].height)
        // A bright frame comes back as it is; a dim one brightened.
        assertTrue(Color.red(results[0].getPixel(10, 10)) in 195..205)
        // The dim frame went in with red 40, so a value above 100 shows it was brightened rather
        // than returned as it was.
        assertTrue(Color.red(results[1].getPixel(10, 10)) > 100)
        assertEquals(listOf("Scan Failed!"), failures)
    }
}
