/*
 * Checks that a scan session hands its frames to an analyzer supplied by the app, and that every
 * reader setting reaches that analyzer or the camera. Recorder keeps the camera, the listener, and
 * each frame's config and callback. The first test builds sessions on the id card, document and
 * text views; each one must deliver a single frame carrying the app's callback and an empty
 * licence string. The second test sets up location, a light sensor, a slider and a flashlight
 * button, chains every setter, and compares the next frame's CameraUserConfig field by field. It
 * then drives the camera through the bound controls, and calls the listener itself to see later
 * frames change.
 */
package com.valdetra.datacapture.core

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Vibrator
import android.util.Size
import android.view.ContextThemeWrapper
import android.widget.Button
import androidx.camera.core.Camera
import androidx.camera.core.ImageProxy
import androidx.camera.core.TorchState
import com.google.android.material.slider.Slider
import com.valdetra.datacapture.R
import com.valdetra.datacapture.ScanTestSupport
import com.valdetra.datacapture.config.VinNumberColorConfig
import com.valdetra.datacapture.core.camera.ValdetraReader
import com.valdetra.datacapture.core.camera.analyze.Analyzer
import com.valdetra.datacapture.sfdocument.SFCameraView as DocumentView
import com.valdetra.datacapture.sfidcard.SFCameraView as IdCardView
import com.valdetra.datacapture.sftext.SFCameraView as TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ReaderControlsTest {

    /** An app's own analyzer: keeps what each frame brings. */
    private class Recorder : Analyzer<Any> {
        /**
         * One entry per analyzed frame, in order, so configs.last() always belongs to the latest
         * frame.
         */
        val configs = ArrayList<ValdetraReader.CameraUserConfig>()
        val callbacks = ArrayList<Any?>()
        /**
         * lateinit: reading camera or listener before any frame has arrived throws.
         */
        lateinit var camera: Camera
        lateinit var listener: Analyzer.OnAnalyzeListener

        /**
         * Only records and returns; it never calls the listener, so the test makes those calls
         * itself.
         */
        override fun analyze(imageProxy: ImageProxy, camera: Camera, cameraUserConfig: ValdetraReader.CameraUserConfig, listener: Analyzer.OnAnalyzeListener, callback: Any?) {
            this.camera = camera
            this.listener = listener
            configs.add(cameraUserConfig)
            callbacks.add(callback)
        }
    }

    /**
     * One 320 x 480 grey frame is reused for every delivery; its content does not matter, because
     * Recorder never looks at the image.
     */
    private val frame = ScanTestSupport.plainPicture(320, 480, Color.GRAY)
    private val textCallback = object : ValdetraReader.OnTextScanResultCallback {
        override fun onScanResultSuccess(result: ValdetraReader.TextScanResult) {}
        override fun onScanResultFailure(error: String) {}
    }

    @After
    fun tearDown() = ScanTestSupport.shutdownCamera()

    @Test
    fun ownAnalyzersOfTheIdCardDocumentAndTextViewsGetFramesWithTheAppsCallback() {
        val activity = ScanTestSupport.startActivity()
        val idCardCallback = object : ValdetraReader.OnIDCardScanResultCallback {
            override fun onScanResultSuccess(result: ValdetraReader.IDCardScanResult) {}
        }
        // One factory per view type, each taking the recorder, so every session gets a fresh
        // analyzer; the document view is given the id card callback as well.
        val sessions = listOf<(Recorder) -> ValdetraReader>(
            { SFBaseCameraCaptureScanSession.createScanSession(activity, "key", ScanTestSupport.show(activity, ::IdCardView), it).setOnIDCardScanResultCallback(idCardCallback) },
            { SFBaseCameraCaptureScanSession.createScanSession(activity, "key", ScanTestSupport.show(activity, ::DocumentView), it).setOnIDCardScanResultCallback(idCardCallback) },
            { SFBaseCameraCaptureScanSession.createScanSession(activity, "key", ScanTestSupport.show(activity, ::TextView), it).setOnTextScanResultCallback(textCallback) }
        )
        for ((i, session) in sessions.withIndex()) {
            val recorder = Recorder()
            session(recorder)
            ScanTestSupport.deliver(activity, frame)
            assertEquals(1, recorder.configs.size)
            // Index 0 and 1 (id card and document) must carry idCardCallback and index 2 the text
            // callback; assertSame demands the very object that was set.
            assertSame(if (i < 2) idCardCallback else textCallback, recorder.callbacks[0])
            // Until the licence server accepts the key, analyzers see no licence.
            assertEquals("", recorder.configs[0].licenseInfo)
        }
    }

    @Test
    fun everySettingReachesTheNextFrameOrTheCamera() {
        val app = RuntimeEnvironment.getApplication()
        val activity = ScanTestSupport.startActivity()
        // The location permission and a last known GPS fix let location tracking fill the latitude
        // and longitude in the config.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.1; longitude = 11.6 })
        }
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The light sensor is registered before the session starts, so the automatic flashlight
        // has a sensor to listen to.
        val lightSensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        shadowOf(sensorManager).addSensor(lightSensor)
        // The Material slider needs a MaterialComponents theme on its context to be created.
        val slider = Slider(ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents_Light))
        val flashlight = Button(activity)
        val oneTouch = ArrayList<String>()
        val recorder = Recorder()
        val view = ScanTestSupport.show(activity, ::TextView)

        // 2f is the starting zoom ratio, read back below from the camera's zoom state.
        val reader = SFBaseCameraCaptureScanSession.createScanSession(activity, "key", view, recorder, 2f)
        // Every setter returns the reader itself, so the whole chain must end on the same object,
        // as assertSame checks.
        val chained = reader.setVibrate(true).setPlayBeep(false).setBeepSoundResource(R.raw.beep).setAutoZoom(true)
            .setIsContinuousScan(false).setEnableDataTracking(true).setEnableTirePreProcessing(true)
            .setEnableTireAngleDetection(true).setEnableLocationTracking(true).setEnhanceTextResult(true)
            .setEchanceTextCount(3).setVinNumberColor(VinNumberColorConfig.SILVER).setSwitchCategory("GRID")
            .setCameraResolution(ValdetraReader.CameraResolutionConfig.HD_720P).setAutoExposure(true)
            .setIsBatchScanning(true).setOneToManyCodes(true).setOneToManyCodesKeepCurrent(true).resetOneToManyCodes()
            .updateConfidenceValue(0.5f).enableTouchZoom(true).enableSplitView(true).setQrBarcodeDetection(true)
            .setOnTextScanResultCallback(textCallback).bindSliderView(slider).bindFlashlightView(flashlight)
            .setAutoFlashlight(true)
            .setOnOneTouchCallback(object : ValdetraReader.OnOneTouchCallback {
                override fun onStarted() { oneTouch.add("started") }
                override fun onCompleted() { oneTouch.add("completed") }
            }).performOneTouchClick()
        assertSame(reader, chained)
        // Asks for a capture on the next frame; the success reported further down clears the
        // request again.
        reader.captureToScan()
        ScanTestSupport.deliver(activity, frame)

        val config = recorder.configs.last()
        // The beep manager is an object built by the session, so it is nulled for the comparison
        // and its play flag is checked on its own. HD_720P arrives as the portrait Size(720,
        // 1280), and the licence info is empty while no licence has been accepted.
        assertEquals(
            ValdetraReader.CameraUserConfig(
                false, true, true, true, Size(720, 1280), true, null, "", R.raw.beep, false, true, true, true, true,
                48.1, 11.6, true, 3, VinNumberColorConfig.SILVER, "GRID"
            ),
            config.copy(mBeepManager = null)
        )
        assertFalse(config.mBeepManager!!.isPlayBeep)
        // performOneTouchClick reports the start right away; completion waits until the analyzer
        // reports it.
        assertEquals(listOf("started"), oneTouch)

        val camera = recorder.camera
        assertEquals(2f, camera.cameraInfo.zoomState.value!!.zoomRatio, 0.01f)
        // A slider value of 0.5 must become a linear zoom of 0.5 once the posted work has run.
        slider.value = 0.5f
        ScanTestSupport.idle()
        assertEquals(0.5f, camera.cameraInfo.zoomState.value!!.linearZoom, 0.01f)
        // A click on the bound button turns the torch on.
        flashlight.performClick()
        ScanTestSupport.idle()
        assertEquals(TorchState.ON, camera.cameraInfo.torchState.value)
        // Bright light turns the torch off again.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(lightSensor, floatArrayOf(300f)).build())
        // The camera's own thread applies the torch change, so the state can take a moment to come back.
        for (i in 1..100) if (camera.cameraInfo.torchState.value == TorchState.ON) ScanTestSupport.spin(20)
        assertEquals(TorchState.OFF, camera.cameraInfo.torchState.value)

        // What the analyzer reports changes the next frames.
        recorder.listener.onSuccess("read")
        // After the reported success, one-touch zoom is turned off for later frames, and
        // completion is reported to the one-touch callback.
        recorder.listener.OnOneTouchCallbackDisable()
        recorder.listener.OnOneTouchCallbackCompleted()
        ScanTestSupport.deliver(activity, frame)
        // The success cleared the pending capture, so the next frame no longer asks for one.
        assertFalse(recorder.configs.last().isPerformCaptureScan)
        assertFalse(recorder.configs.last().isOneTouchZoomEnabled)
        assertEquals(listOf("started", "completed"), oneTouch)
        // setVibrate(true) makes a success vibrate the device for 200 ms.
        assertEquals(200L, shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
        // Robolectric reports a connected network by default, so the config says the network is
        // available.
        assertTrue(recorder.configs.last().isNetworkAvailable)
    }
}
