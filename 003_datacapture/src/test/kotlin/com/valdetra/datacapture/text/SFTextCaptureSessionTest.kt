/*
 * Runs text capture sessions end to end under Robolectric. Most tests start an activity and camera
 * view, create a session for a TextCaptureConfig with the licence gate open, and deliver one drawn
 * 1080 by 1920 frame. They then check the text, confidence, raw text, image or failures that the
 * callback collected. Other tests call the analyzer's container recognition with chosen box
 * confidences, draw the overlay on a bitmap-backed surface, and follow a blurry and a dark frame
 * in single-capture mode.
 */
package com.valdetra.datacapture.text

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Size
import androidx.fragment.app.FragmentActivity
import com.valdetra.datacapture.R
import com.valdetra.datacapture.ScanTestSupport
import com.valdetra.datacapture.config.TextCaptureConfig
import com.valdetra.datacapture.config.VinNumberColorConfig
import com.valdetra.datacapture.core.camera.BaseCameraCaptureScan
import com.valdetra.datacapture.core.camera.ValdetraReader
import com.valdetra.datacapture.sftext.SFCameraView
import com.valdetra.datacapture.sftext.SFTextOverlay
import com.valdetra.datacapture.textinternal.DetectedBox
import com.valdetra.datacapture.textinternal.LetterboxResizer
import com.valdetra.datacapture.textinternal.TextAnalyzer
import com.valdetra.datacapture.textinternal.Yolov5Detector
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSurfaceView

@RunWith(RobolectricTestRunner::class)
class SFTextCaptureSessionTest {

    /**
     * Callback results and failure messages pile up for the whole test and are read after each
     * delivery.
     */
    private val results = ArrayList<ValdetraReader.TextScanResult>()
    private val failures = ArrayList<String>()
    private val callback = object : ValdetraReader.OnTextScanResultCallback {
        override fun onScanResultSuccess(result: ValdetraReader.TextScanResult) {
            results.add(result)
        }

        override fun onScanResultFailure(error: String) {
            failures.add(error)
        }
    }
    private lateinit var activity: FragmentActivity

    @After
    fun tearDown() = ScanTestSupport.shutdownCamera()

    /** A session as an app starts it, behind the licence check. */
    private fun session(config: TextCaptureConfig, attrs: AttributeSet = Robolectric.buildAttributeSet().build()): BaseCameraCaptureScan {
        activity = ScanTestSupport.startActivity()
        // The view is built with the given attributes, so capture percentages set in XML reach the
        // session.
        val view = ScanTestSupport.show(activity) { a, _ -> SFCameraView(a, attrs) }
        val reader = SFTextCaptureSession.createScanSession(activity, "key", view, config).setOnTextScanResultCallback(callback)
        // The licence gate is opened before any frame is delivered.
        ScanTestSupport.openLicenceGate((reader as BaseCameraCaptureScan).analyzer)
        return reader
    }

    private fun read(config: TextCaptureConfig, picture: Bitmap): ValdetraReader.TextScanResult {
        session(config)
        ScanTestSupport.deliver(activity, picture)
        // single also asserts that the frame gave exactly one success.
        return results.single()
    }

    private fun frame(background: Int = Color.WHITE) = ScanTestSupport.plainPicture(1080, 1920, background)

    /** [text] in bold, [size] px, centred on (x, y), as stencilled on a container. */
    private fun Bitmap.write(text: String, x: Float, y: Float, size: Float = 64f, ink: Int = Color.BLACK) = apply {
        // drawText's y is the baseline; adding size / 3 centres the letters near y, for example
        // size 64 at y 960 gives a baseline of about 981.
        Canvas(this).drawText(text, x, y + size / 3, Paint().apply {
            color = ink; textSize = size; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER
        })
    }

    @Test
    fun horizontalContainerNumberIsRead() {
        // The space between the serial and the size-type code is dropped from the result.
        val result = read(TextCaptureConfig.CONTAINER_HORIZONTAL, frame().write("CAXU6235985 22G0", 540f, 960f, 60f))
        assertEquals("CAXU623598522G0", result.text)
        assertTrue(result.confidence!! > 0.5f)
        assertTrue(result.rawtext!!.contains("{\"text\":\"C\",\"confidence\":"))
        // The image has the size of the default scan window, 864 by 192, the same as the overlay
        // rectangle expected below.
        assertEquals(864 to 192, result.image!!.width to result.image!!.height)
    }

    @Test
    fun verticalContainerNumberIsReadColumnByColumn() {
        val picture = frame().apply {
            "TEMU7104382".forEachIndexed { i, c -> write("$c", 505f, 610f + i * 70, 60f) }
            "45R1".forEachIndexed { i, c -> write("$c", 585f, 610f + i * 70, 60f) }
        }
        val result = read(TextCaptureConfig.CONTAINER_VERTICAL, picture)
        assertEquals("TEMU710438245R1", result.text)
        assertTrue(result.confidence!! > 0.5f)
    }

    @Test
    fun tyreNumberIsRead() {
        // Light lettering on dark rubber: the frame is brightened before it is read.
        val ink = Color.rgb(190, 190, 190)
        // Three lines; only the middle DOT line is expected back, without spaces.
        val picture = frame(Color.rgb(40, 40, 40)).write("205/55 R16 91V", 540f, 740f, ink = ink)
            .write("DOT IX8K 0419", 540f, 960f, 60f, ink).write("RADIAL TUBELESS", 540f, 1180f, ink = ink)
        val result = read(TextCaptureConfig.TYRE_NUMBER, picture)
        assertEquals("DOTIX8K0419", result.text)
        assertTrue(result.confidence!! > 0.5f)
        assertTrue(result.rawtext!!.contains("{\"text\":\"D\",\"confidence\":"))
    }

    @Test
    fun rowsAreReadTopToBottom() {
        // Two rows 80 px apart; the result joins the upper row before the lower.
        val picture = frame().write("MSCU5692356", 540f, 920f, 56f).write("22P3", 540f, 1000f, 56f)
        assertEquals("MSCU569235622P3", read(TextCaptureConfig.CONTAINER_HORIZONTAL, picture).text)
    }

    @Test
    fun theViewsCapturePercentagesSetTheScanWindow() {
        // A window 40 % high and 60 % wide reaches 384 px below the centre, the default one 96 px.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.textCaptureHeightPercentage, "40")
            .addAttribute(R.attr.textCaptureWidthPercentage, "60").build()
        session(TextCaptureConfig.CONTAINER_HORIZONTAL, attrs)
        // 1220 is 260 px below the centre at 960, inside the 384 px of this window but outside the
        // default 96 px.
        ScanTestSupport.deliver(activity, frame().write("MSCU5692356", 540f, 1220f))
        assertEquals("MSCU5692356", results.single().text)
    }

    @Test
    fun boxesUnderTheConfidenceCutAreNotRead() {
        val reader = session(TextCaptureConfig.CONTAINER_HORIZONTAL)
        ScanTestSupport.deliver(activity, frame())
        val analyzer = reader.analyzer as TextAnalyzer
        val picture = ScanTestSupport.plainPicture(864, 192, Color.WHITE).write("MSCU5692356 22P3", 432f, 96f)
        // The crop is letterboxed to the detector's input; its unpadded shape lets the boxes be
        // mapped back.
        val letterbox = LetterboxResizer.letterbox(picture)
        // The detector is a private field, so it is read by reflection.
        val detector = TextAnalyzer::class.java.getDeclaredField("yolov5TFLiteDetector").apply { isAccessible = true }
        // Boxes are sorted left to right so the index split below follows the text order.
        val boxes = (detector.get(analyzer) as Yolov5Detector).detect(letterbox.processBitmap).sortedBy { it.box.left }
        val config = ValdetraReader.CameraUserConfig(true, false, false, false, Size(1920, 1080), false, null, "", null,
            true, false, false, false, false, 0.0, 0.0, false, 0, VinNumberColorConfig.BLACK, "")
        // The first eleven boxes (owner code and serial) get the first confidence, the rest the last.
        fun read(vararg confidences: Float) = analyzer.recognizeContainerText(picture,
            boxes.mapIndexed { i, b -> DetectedBox(RectF(b.box), confidences[minOf(i / 11, confidences.size - 1)]) },
            letterbox.unpaddedShape, reader, config)
        // All boxes at 0.4 give the full number.
        read(0.4f)
        // Indices 0 to 10 get 0.4 and 11 onward get 0.39, so only the first eleven characters are
        // read.
        read(0.4f, 0.39f)
        // All boxes at 0.39 give no result, so the cut lies between 0.39 and 0.4.
        read(0.39f)
        assertEquals(listOf("MSCU569235622P3", "MSCU5692356"), results.map { it.text })
    }

    @Test
    fun theOverlayClearsTheScanWindow() {
        val surface = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        // The holder hands out a canvas on the bitmap, so the overlay's pixels can be read back.
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun lockCanvas() = Canvas(surface)
            override fun getSurfaceFrame() = Rect(0, 0, 1080, 1920)
        }
        // The returned scan window is 864 by 192 around the centre of the 1080 by 1920 surface.
        assertEquals(RectF(108f, 864f, 972f, 1056f), SFTextOverlay.drawOverlay(holder, 90, 20))
        // Inside the window the pixel is cleared to full transparency, while outside it keeps
        // alpha 60.
        assertEquals(0, Color.alpha(surface.getPixel(540, 960)))
        assertEquals(60, Color.alpha(surface.getPixel(540, 500)))
    }

    @Test
    fun blurryFramesStopBeforeTheDarkFrameCheck() {
        // Single-capture mode: a capture is requested before the frames arrive.
        val reader = session(TextCaptureConfig.CONTAINER_HORIZONTAL).setIsContinuousScan(false)
        reader.captureToScan()
        // Uniformly black: blurry, so it goes no further and nothing is reported.
        ScanTestSupport.deliver(activity, frame(Color.BLACK))
        assertEquals(emptyList<String>(), failures)
        // Sharp text above a black scan window: too dark to read, reported to the capture.
        ScanTestSupport.deliver(activity, frame(Color.BLACK).write("MSCU5692356", 540f, 700f, ink = Color.WHITE))
        assertEquals(listOf("Scan Failed!"), failures)
        assertEquals(emptyList<ValdetraReader.TextScanResult>(), results)
    }
}
