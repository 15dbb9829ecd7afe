/*
 * Checks the licence flow of a plain camera session. An empty key is reported at once, and no
 * request goes to the licence server. A real key is sent to the server, with the product type and
 * the app's package name in the JSON body. When the server refuses, the refusal is shown in the
 * view, stored in the licence view model together with the scan restriction, and kept through
 * later frames. With no network, the analyzer's activation message replaces it, and no bitmap
 * reaches the callback.
 */
package com.valdetra.datacapture.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valdetra.datacapture.ScanTestSupport
import com.valdetra.datacapture.core.camera.BaseCameraCaptureScan
import com.valdetra.datacapture.core.camera.ValdetraReader
import com.valdetra.datacapture.sfcamera.SFCameraView
import com.valdetra.datacapture.utils.ErrorMessageUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenceTest {

    private val results = ArrayList<Bitmap>()
    private val callback = object : ValdetraReader.OnCameraResultCallback {
        override fun onScanResultSuccess(bitmap: Bitmap) {
            results.add(bitmap)
        }

        override fun onScanResultFailure(error: String) {}
    }

    @After
    fun tearDown() = ScanTestSupport.shutdownCamera()

    /**
     * Walks the view tree depth first and returns the first visible text other than the brand
     * label. An invisible group hides its whole subtree, so the result is the message a user could
     * read, or null.
     */
    private fun message(view: View): String? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView -> view.text.toString().takeIf { it != "VALDETRA" }
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { message(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun aMissingKeyIsShownWithoutAskingTheServer() {
        val activity = ScanTestSupport.startActivity()
        val view = ScanTestSupport.show(activity, ::SFCameraView)
        SFBaseCameraCaptureScanSession.createScanSession(activity, "", view, 1f)
        // Runs the main thread for 300 ms so that the session can post its message for the empty
        // key.
        ScanTestSupport.spin(300)
        assertEquals(ErrorMessageUtils.Error_12, message(view))
        assertTrue(ScanTestSupport.licenceServer.requests.isEmpty())
    }

    @Test
    fun theServerValidatesTheKeyAndFramesAreRefusedUntilItAccepts() {
        val activity = ScanTestSupport.startActivity()
        val view = ScanTestSupport.show(activity, ::SFCameraView)
        val reader = SFBaseCameraCaptureScanSession.createScanSession(activity, "ABC-123", view, 1f)
            .setOnCameraResultCallback(callback) as BaseCameraCaptureScan
        val frame = ScanTestSupport.plainPicture(480, 640, Color.LTGRAY)

        ScanTestSupport.deliver(activity, frame)
        // Gives the licence request up to 1500 ms to reach the server and for its answer to be
        // applied.
        ScanTestSupport.spin(1500)
        // single() also asserts that the frame caused exactly one licence request.
        val (authKey, body) = ScanTestSupport.licenceServer.requests.single()
        assertEquals("ABC-123", authKey)
        // The body is passed as the assertion message, so a failing check prints what was sent.
        assertTrue(body, body.contains("\"productType\":\"Camera\"") && body.contains("\"bundleId\":\"${activity.packageName}\""))

        // The stand-in server refuses: the refusal is shown and kept, and frames stay refused.
        assertEquals(ErrorMessageUtils.Error_9, message(view))
        assertEquals(ErrorMessageUtils.Error_9, reader.licenceViewModel.expiryMessage.readValue())
        assertTrue(reader.licenceViewModel.restrictScan.readValue())
        // A further frame after the refusal must leave the refusal message in place.
        ScanTestSupport.deliver(activity, frame)
        assertEquals(ErrorMessageUtils.Error_9, message(view))

        // Offline, the analyzer's own activation message is shown.
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        ScanTestSupport.deliver(activity, frame)
        assertEquals(ErrorMessageUtils.Error_19, message(view))
        assertTrue(results.isEmpty())
    }
}
