package com.valdetra.datacapture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.camera.CameraDevice
import standin.keystore.AndroidKeyStoreProvider
import standin.licence.LicenceServer

/**
 * What an app and its device give a scan session in the tests: the keystore, a back camera, the
 * licence server (refusing), and an activity showing the camera view.
 */
object ScanTestSupport {

    /**
     * Lazy, so one server exists per test process and sessions are pointed at it once; every test
     * shares it, which is why startActivity clears its requests.
     */
    val licenceServer by lazy { LicenceServer().apply { pointSessionsHere() } }

    fun startActivity(): FragmentActivity {
        // The keystore and camera are installed before the activity is built, so a session made
        // from that activity finds both.
        AndroidKeyStoreProvider.install()
        // Requests left by earlier tests are dropped, so assertions on requests see only this
        // test's.
        licenceServer.requests.clear()
        CameraDevice.install(RuntimeEnvironment.getApplication())
        return Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    /** A camera view as an XML layout would make it, shown full screen at 1080 x 1920. */
    fun <V : View> show(activity: FragmentActivity, make: (FragmentActivity, android.util.AttributeSet) -> V): V =
        make(activity, Robolectric.buildAttributeSet().build()).also {
            activity.setContentView(it, ViewGroup.LayoutParams(1080, 1920))
            idle()
        }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper for [ms], letting posted work and callbacks happen. */
    fun spin(ms: Long) {
        // Wall-clock time with short sleeps, unlike idle() alone, so work finishing on other
        // threads gets real time to post back.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(5)
        }
    }

    fun deliver(activity: FragmentActivity, picture: Bitmap) {
        CameraDevice.deliver(activity, picture)
        idle()
    }

    /** Starts a test behind the licence check: sets the analyzer's own validated flag. */
    fun openLicenceGate(analyzer: Any) {
        // Matched by type and name prefix: the first AtomicBoolean field whose name starts with
        // "license" is the one set.
        val flag = analyzer.javaClass.declaredFields.first { it.type == AtomicBoolean::class.java && it.name.startsWith("license") }
        (flag.apply { isAccessible = true }.get(analyzer) as AtomicBoolean).set(true)
    }

    fun shutdownCamera() {
        val done = ProcessCameraProvider.shutdown()
        // Waits at most 5 s for the shutdown, running posted work meanwhile; after that it gives
        // up without failing.
        val end = System.currentTimeMillis() + 5000
        while (!done.isDone && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(5)
        }
    }

    /** A picture of [lines] of black text on white, [size] px high letters, centred. */
    fun textPicture(width: Int, height: Int, size: Float, vararg lines: String): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply { color = Color.BLACK; textSize = size; isAntiAlias = true; textAlign = Paint.Align.CENTER }
        // Lines are spread 1.3 x size apart around the middle, and the baseline is lowered by size
        // / 3 to centre the letters. With three lines of 64 px at height 640, the baselines fall
        // near 258, 341 and 424.
        lines.forEachIndexed { i, line ->
            canvas.drawText(line, width / 2f, height / 2f + (i - (lines.size - 1) / 2f) * size * 1.3f + size / 3, paint)
        }
        return bitmap
    }

    fun plainPicture(width: Int, height: Int, color: Int): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
}
