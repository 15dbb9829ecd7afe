/*
 * Tests the barcode session from start to finish under Robolectric. ZXing draws real codes onto
 * 480 x 640 white frames, and these go to a session whose BarcodeAnalyzer decodes them away from
 * the main thread. The local deliver helper then runs the main thread until the awaited callback
 * has arrived, or 20 seconds have passed. A single recording callback keeps successes, batches,
 * detection flags, failures and one-of-many picks. The tests cover each DecodeConfig mode, the AR
 * boxes, the quality and confidence filters, the long distance path, capture-to-scan, one-touch
 * zoom, box mirroring, format codes and the licence gate, using reflection to reach private
 * fields.
 */
package com.valdetra.datacapture.barcode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.net.ConnectivityManager
import android.util.Size
import android.view.MotionEvent
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.valdetra.datacapture.ScanTestSupport
import com.valdetra.datacapture.barcode.config.DecodeConfig
import com.valdetra.datacapture.barinternal.BarcodeAnalyzer
import com.valdetra.datacapture.barinternal.ViewSizeTracker
import com.valdetra.datacapture.core.camera.BaseCameraCaptureScan
import com.valdetra.datacapture.core.camera.ValdetraReader
import com.valdetra.datacapture.model.OneOFManyCodesScanResults
import com.valdetra.datacapture.model.ScanResultSuccess
import com.valdetra.datacapture.sfbarcode.SFCameraView
import com.valdetra.datacapture.utils.BarcodeFormat
import com.valdetra.datacapture.utils.ErrorMessageUtils
import com.valdetra.ui.ar.ArObject
import com.valdetra.ui.ar.ArOverlayView
import com.valdetra.ui.ar.BoundingBoxArOverlay
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.google.zxing.BarcodeFormat as Zx

@RunWith(RobolectricTestRunner::class)
class BarcodeCaptureSessionTest {

    /**
     * Each list keeps its callbacks in arrival order and is reset with every test instance.
     */
    private val results = ArrayList<ScanResultSuccess>()
    private val batches = ArrayList<List<ScanResultSuccess>>()
    private val detected = ArrayList<Boolean>()
    private val failures = ArrayList<String>()
    private val picks = ArrayList<String>()
    private val callback = object : ValdetraReader.OnBarcodeScanResultCallback {
        override fun onScanResultSuccess(result: ScanResultSuccess) { results.add(result) }
        override fun onScanResultFailure(error: String) { failures.add(error) }
        override fun onScanBarcodeDetection(isDetected: Boolean) { detected.add(isDetected) }
        override fun onBatchScanResultSuccess(result: ArrayList<ScanResultSuccess>) { batches.add(ArrayList(result)) }
        override fun onOneOfManyCodeResult(results: HashSet<OneOFManyCodesScanResults>) {}
        // Selections are stored as "+text" and removals as "-text", so one list shows both and
        // their order.
        override fun onOneofManyCodeSelected(result: OneOFManyCodesScanResults) { picks.add("+" + result.text) }
        override fun onOneofManyCodeRemoved(result: OneOFManyCodesScanResults) { picks.add("-" + result.text) }
    }

    private lateinit var activity: FragmentActivity
    private lateinit var view: SFCameraView
    private lateinit var reader: ValdetraReader
    private lateinit var analyzer: BarcodeAnalyzer

    @After
    fun tearDown() = ScanTestSupport.shutdownCamera()

    /**
     * open = false leaves the licence gate closed, which only the licence test needs.
     */
    private fun start(config: DecodeConfig, open: Boolean = true) {
        activity = ScanTestSupport.startActivity()
        view = ScanTestSupport.show(activity, ::SFCameraView)
        reader = SFBarcodeCaptureSession.createScanSession(activity, "key", view, config).setOnBarcodeScanResultCallback(callback)
        // The cast fails if the session was built with any other analyzer type.
        analyzer = (reader as BaseCameraCaptureScan).analyzer as BarcodeAnalyzer
        if (open) ScanTestSupport.openLicenceGate(analyzer)
    }

    /** Delivers the frame and runs the main thread until [done] holds (decoding ends there). */
    private fun deliver(frame: Bitmap, done: () -> Boolean = { true }) {
        ScanTestSupport.deliver(activity, frame)
        // The 20-second cap makes a frame that never decodes fail its assertions instead of
        // hanging the test.
        val end = System.currentTimeMillis() + 20_000
        // The do-while always runs at least once, so even the default done of true gets one 100 ms
        // turn of the main thread.
        do ScanTestSupport.spin(100) while (!done() && System.currentTimeMillis() < end)
    }

    /** A code drawn by ZXing with a one-module margin. */
    private fun code(format: Zx, text: String, width: Int, height: Int): Bitmap {
        // encode gives a BitMatrix of modules, with a one-module quiet zone around the code.
        val m = MultiFormatWriter().encode(text, format, width, height, mapOf(EncodeHintType.MARGIN to 1))
        // Index it is read as column it % width and row it / width, the row-major order
        // createBitmap expects; with a width of 240, index 241 is column 1, row 1.
        val pixels = IntArray(m.width * m.height) { if (m[it % m.width, it / m.width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, m.width, m.height, Bitmap.Config.ARGB_8888)
    }

    /** A 480 x 640 upright white frame with each code drawn centred at its (x, y). */
    private fun frame(vararg codes: Triple<Bitmap, Int, Int>): Bitmap =
        ScanTestSupport.plainPicture(480, 640, Color.WHITE).also { frame ->
            codes.forEach { (code, x, y) -> Canvas(frame).drawBitmap(code, x - code.width / 2f, y - code.height / 2f, null) }
        }

    /**
     * Each code is drawn once per test instance and then placed onto frames by the frame helper.
     */
    private val qr = code(Zx.QR_CODE, "HELLO QR", 240, 240)
    private val ean = code(Zx.EAN_13, "4006381333931", 300, 120)
    private val code128 = code(Zx.CODE_128, "ANY-128", 300, 120)

    private fun overlayBoxes(): List<String> {
        // overlays is private in ArOverlayView and is read by reflection. The cast fails if any
        // overlay is not a BoundingBoxArOverlay.
        val overlays = ArOverlayView::class.java.getDeclaredField("overlays").apply { isAccessible = true }
        return (overlays.get(view.arOverlayView) as List<*>).flatMap { (it as BoundingBoxArOverlay).arObjects }.map { it.label }
    }

    @Test
    fun qrCodeGivesItsTextAndAnArBoxAndABlankFrameNothing() {
        start(DecodeConfig.QRCODE)
        // A blank white frame first: with no code there is no result, and the session must still
        // read the next frame.
        deliver(ScanTestSupport.plainPicture(480, 640, Color.WHITE))
        assertTrue(results.isEmpty())

        // Waits for the result itself rather than for a fixed time.
        deliver(frame(Triple(qr, 240, 320))) { results.isNotEmpty() }
        assertEquals("HELLO QR", results.single().text)
        assertEquals(BarcodeFormat.QR_CODE, results.single().barcodeFormat)
        // A 240-pixel QR code in the middle is read on the normal path, unlike the 100-pixel one
        // further down.
        assertFalse(results.single().isLongDistance)
        // The AR box is labelled with the decoded text.
        assertEquals(listOf("HELLO QR"), overlayBoxes())
    }

    @Test
    fun ean13GivesItsDigits() {
        start(DecodeConfig.BARCODE)
        deliver(frame(Triple(ean, 240, 320))) { results.isNotEmpty() }
        assertEquals("4006381333931", results.single().text)
        assertEquals(BarcodeFormat.EAN_13, results.single().barcodeFormat)
    }

    @Test
    fun anyReadsCode128() {
        start(DecodeConfig.ANY)
        deliver(frame(Triple(code128, 240, 320))) { results.isNotEmpty() }
        assertEquals("ANY-128" to BarcodeFormat.CODE_128, results.single().text to results.single().barcodeFormat)
    }

    @Test
    fun batchInventoryGivesBothCodesInOneCallback() {
        start(DecodeConfig.BATCH_INVENTORY)
        // The QR code centred at y 180 and the Code 128 at y 500 lie far enough apart to be two
        // separate regions.
        deliver(frame(Triple(qr, 240, 180), Triple(code128, 240, 500))) { batches.isNotEmpty() }
        assertEquals(1, batches.size)
        assertEquals(setOf("HELLO QR", "ANY-128"), batches[0].map { it.text }.toSet())
        // Batch mode reports only through the batch callback, never the single-result one.
        assertTrue(results.isEmpty())

        // A code at the edge can't be cut out with its margin; the other is still read where it is.
        deliver(frame(Triple(qr, 360, 150), Triple(code128, 200, 450))) { batches.size == 2 }
        // The 240-pixel QR code centred at x 360 reaches x 480, the right edge of the 480-wide
        // frame, so no margin is left around it and only the Code 128 comes back.
        assertEquals(listOf("ANY-128"), batches[1].map { it.text })
    }

    @Test
    fun oneOfManyTapSelectsAndSecondTapRemoves() {
        start(DecodeConfig.ONE_OF_MANY)
        // Waits on the analyzer's AR objects, because one-of-many reports nothing until a box is
        // tapped.
        deliver(frame(Triple(qr, 240, 180), Triple(code128, 240, 500))) { analyzer.arObjects.size == 2 }
        assertTrue(batches.isEmpty())
        val box = analyzer.arObjects.first { it.label == "HELLO QR" }.boundingBox
        repeat(2) {
            // Two ACTION_DOWN taps on the centre of the QR code's box: the first selects it and
            // the second removes it.
            view.arOverlayView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, box.centerX(), box.centerY(), 0))
        }
        assertEquals(listOf("+HELLO QR", "-HELLO QR"), picks)
    }

    @Test
    fun pivotViewReadsOnlyTheCentreCode() {
        start(DecodeConfig.PIVOT_VIEW)
        // The QR code is found first, but only the code in the middle counts.
        deliver(frame(Triple(qr, 240, 125), Triple(code(Zx.CODE_128, "ANY-128", 400, 120), 240, 320))) { results.isNotEmpty() }
        // Only the 400-pixel Code 128 centred at y 320 counts; the QR code at y 125 is left out
        // although it is found first.
        assertEquals(listOf("ANY-128"), results.map { it.text })
    }

    @Test
    fun regionsOfAnotherTypeOrBelowTheConfidenceAreDropped() {
        start(DecodeConfig.BARCODE)
        // In BARCODE mode a QR code region is of the wrong type, so it is reported as not
        // detected.
        deliver(frame(Triple(qr, 240, 320))) { detected.isNotEmpty() }
        // minConfidence is private; raising it to 0.95 drops the EAN region as well.
        BarcodeAnalyzer::class.java.getDeclaredField("minConfidence").apply { isAccessible = true }.set(analyzer, 0.95f)
        deliver(frame(Triple(ean, 240, 320))) { detected.size == 2 }
        // Two false reports: the first for the region type, the second for the confidence.
        assertEquals(listOf(false, false), detected)
        assertTrue(results.isEmpty())
    }

    @Test
    fun blurredAndDarkFramesStopBeforeDecoding() {
        start(DecodeConfig.QRCODE)
        val sharp = frame(Triple(qr, 240, 320))
        // Shrinking to 60 x 80, an eighth on each side, and scaling back up blurs the code.
        val blurred = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(sharp, 60, 80, true), 480, 640, true)
        deliver(blurred)
        // A blurred frame stops before detection, so it does not report detection at all, not even
        // false.
        assertTrue(detected.isEmpty())

        // A sharp code that would be read, but in a frame too dark on the whole.
        val dark = ScanTestSupport.plainPicture(480, 640, Color.BLACK)
        // A 160-pixel QR code drawn from (160, 240) to (320, 400) leaves most of the frame black.
        Canvas(dark).drawBitmap(code(Zx.QR_CODE, "HELLO QR", 160, 160), 160f, 240f, null)
        deliver(dark) { detected.isNotEmpty() }
        // The dark frame reports one detection of false and no result.
        assertEquals(listOf(false), detected)
        assertTrue(results.isEmpty())
    }

    @Test
    fun smallQrCodeIsReadOnTheLongDistancePath() {
        start(DecodeConfig.QRCODE)
        // A 100-pixel QR code in the 480 x 640 frame is small enough to go down the long distance
        // path.
        deliver(frame(Triple(code(Zx.QR_CODE, "FAR", 100, 100), 240, 320))) { results.isNotEmpty() }
        assertEquals("FAR", results.single().text)
        assertTrue(results.single().isLongDistance)
    }

    @Test
    fun captureToScanReportsAFrameWithoutCode() {
        start(DecodeConfig.ANY)
        // A frame with 64-point text and no code.
        val noCode = ScanTestSupport.textPicture(480, 640, 64f, "NO CODE")
        deliver(noCode) { detected.isNotEmpty() }
        // Without a capture request, a frame with no code only reports detection, never a failure.
        assertTrue(failures.isEmpty())
        reader.captureToScan()
        // After captureToScan, the same frame with no code ends in the failure message.
        deliver(noCode) { failures.isNotEmpty() }
        assertEquals(listOf("Scan Failed!"), failures)
    }

    @Test
    fun oneTouchZoomRampsBackAndReportsCompletion() {
        start(DecodeConfig.ANY)
        val events = ArrayList<String>()
        reader.setOnOneTouchCallback(object : ValdetraReader.OnOneTouchCallback {
            override fun onStarted() { events.add("started") }
            override fun onCompleted() { events.add("completed") }
        }).performOneTouchClick()
        // Frames without a code zoom in step by step; at the maximum the ramp back takes over.
        val noCode = ScanTestSupport.textPicture(480, 640, 64f, "NO CODE")
        // Five frames with no code, each one stepping the zoom in, are delivered without waiting
        // for any callback.
        repeat(5) { deliver(noCode) }
        // The sixth frame waits until both start and completion have been reported.
        deliver(noCode) { events.size == 2 }
        assertEquals(listOf("started", "completed"), events)
        // The ramp back leaves the linear zoom below 0.2.
        assertTrue(analyzer.camera!!.cameraInfo.zoomState.value!!.linearZoom < 0.2f)
    }

    @Test
    fun aMirroredBoxIsReflectedWhole() {
        val tracked = ViewSizeTracker(1000, 500, true).apply {
            processObject(ArObject("HELLO QR", RectF(100f, 50f, 300f, 250f), Size(640, 480), 0, Color.WHITE, null))
        }.trackedObjects.single()
        // The box is reflected across the 1000-wide view: left becomes 1000 - 300 = 700 and right
        // 1000 - 100 = 900, while top and bottom stay the same. Its 200 width is kept, so the box
        // is not turned inside out.
        assertEquals(RectF(700f, 50f, 900f, 250f), tracked.boundingBox)
    }

    @Test
    fun toBarcodeFormatReadsEveryCodeAndFallsBackToCode128() {
        start(DecodeConfig.ANY)
        // Each integer format code maps to its BarcodeFormat; 0 is not among them and falls back
        // to CODE_128.
        val codes = mapOf(
            256 to BarcodeFormat.QR_CODE, 32 to BarcodeFormat.EAN_13, 64 to BarcodeFormat.EAN_8, 1 to BarcodeFormat.CODE_128,
            2 to BarcodeFormat.CODE_39, 4 to BarcodeFormat.CODE_93, 1024 to BarcodeFormat.UPC_E, 8 to BarcodeFormat.CODABAR,
            512 to BarcodeFormat.UPC_A, 128 to BarcodeFormat.ITF, 2048 to BarcodeFormat.PDF_417, 16 to BarcodeFormat.DATA_MATRIX,
            4096 to BarcodeFormat.AZTEC, 0 to BarcodeFormat.CODE_128
        )
        codes.forEach { (code, format) -> assertEquals(format, analyzer.toBarcodeFormat(code)) }
    }

    @Test
    fun framesAreRefusedUntilTheLicenceIsValid() {
        // The licence gate stays closed for this test.
        start(DecodeConfig.QRCODE, open = false)
        // The message is taken to be the view's third child; a change in child order breaks this
        // cast.
        val message = view.getChildAt(2) as TextView
        // licenseValid is private and read by reflection, to see whether the analyzer holds the
        // licence valid.
        val licensed = BarcodeAnalyzer::class.java.getDeclaredField("licenseValid").apply { isAccessible = true }.get(analyzer) as AtomicBoolean

        // Online with no licence yet: the session's own waiting or refusal message stays.
        deliver(frame(Triple(qr, 240, 320)))
        // While online, the offline activation message must not appear.
        assertFalse(message.text.startsWith("Error 19"))

        // Offline with no licence: the device cannot be activated.
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current network info is kept, so the device can be put back online below.
        val online = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        deliver(frame(Triple(qr, 240, 320)))
        assertEquals(ErrorMessageUtils.Error_19, message.text.toString())

        // A licence that cannot be decoded opens nothing.
        shadowOf(connectivity).setActiveNetworkInfo(online)
        // Puts a licence string that cannot be decoded into the session's private licenseInfo.
        BaseCameraCaptureScan::class.java.getDeclaredField("licenseInfo").apply { isAccessible = true }.set(reader, "bm90IGEgbGljZW5jZQ==")
        deliver(frame(Triple(qr, 240, 320)))
        // The gate stays closed, and the frame gives neither a detection report nor a result.
        assertFalse(licensed.get())
        assertTrue(results.isEmpty() && detected.isEmpty())
    }
}
