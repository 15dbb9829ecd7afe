/*
 * Drives ScanActivity end to end under Robolectric: providers are installed, a LicenceServer is
 * held open for the run, the activity is launched from system properties, each picture goes in as
 * a frame, and after a second of looper idling the server's request count and the visible texts
 * are printed.
 */
package com.valdetra.example

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import androidx.camera.lifecycle.ProcessCameraProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.camera.CameraDevice
import standin.keystore.AndroidKeyStoreProvider
import standin.licence.LicenceServer

/**
 * Runs [ScanActivity] on the Android host with the device's stand-ins (keystore, camera, licence
 * server) and feeds it the picture files given as -Dexample.images=a.png,b.jpg as camera frames.
 * -Dexample.mode picks the session: a DecodeConfig, a TextCaptureConfig or CAMERA.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        // Installed before setup() runs onCreate, where the scan session is made.
        AndroidKeyStoreProvider.install()
        CameraDevice.install(RuntimeEnvironment.getApplication())
        LicenceServer().use { licenceServer ->
            licenceServer.pointSessionsHere()
            val intent = Intent(RuntimeEnvironment.getApplication(), ScanActivity::class.java)
                .putExtra(ScanActivity.EXTRA_MODE, System.getProperty("example.mode", "QRCODE"))
                .putExtra(ScanActivity.EXTRA_LICENCE_KEY, System.getProperty("example.key", "DEMO-LICENCE-KEY"))
            val activity = Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get()
            // Blank entries are dropped, so an unset property sends no frame and "a.png,,b.jpg"
            // sends two.
            for (path in System.getProperty("example.images", "").split(',').filter { it.isNotBlank() }) {
                println("frame: $path")
                // decodeStream gives null for a file it cannot read as a picture, and error then
                // stops the run, naming the path.
                CameraDevice.deliver(activity, File(path).inputStream().use { BitmapFactory.decodeStream(it) } ?: error("not a picture: $path"))
            }
            val end = System.currentTimeMillis() + 1000
            // Idling for a wall-clock second lets work posted to the main thread, such as result
            // callbacks, run before anything is printed.
            while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
            println("licence server heard: ${licenceServer.requests.size} request(s)")
            visibleTexts(activity.requireViewById<View>(android.R.id.content)).forEach { println("view shows: $it") }
            ProcessCameraProvider.shutdown()
        }
    }

    /**
     * Depth first in child order; a view that is not VISIBLE hides its whole subtree.
     */
    private fun visibleTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
