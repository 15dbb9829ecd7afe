/*
 * Runs the barcode session's upload and analytics paths under Robolectric, against a local upload
 * server and a synchronous WorkManager. Each session test starts an activity and camera view,
 * opens the licence gate and places the analyzer past its upload interval. It then delivers a
 * synthetic frame or runs a job directly, and waits for uploads, stored files, work states or App
 * Center events. Other tests drive the upload workers and callbacks on their own, with no session.
 * Polling with a real-time deadline is needed because uploads and event batches finish after the
 * call that starts them.
 */
package com.valdetra.datacapture.barinternal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import app.download.ImageUploadCallback
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.analytics.channel.AnalyticsListener
import com.microsoft.appcenter.analytics.ingestion.models.EventLog
import com.microsoft.appcenter.ingestion.models.Log
import com.microsoft.appcenter.ingestion.models.properties.StringTypedProperty
import com.valdetra.datacapture.ScanTestSupport
import com.valdetra.datacapture.analytics.BackgroundWorker
import com.valdetra.datacapture.barcode.SFBarcodeCaptureSession
import com.valdetra.datacapture.barcode.analytics.UploadBackgroundWorker
import com.valdetra.datacapture.barcode.config.DecodeConfig
import com.valdetra.datacapture.core.camera.BaseCameraCaptureScan
import com.valdetra.datacapture.model.subscription.Result
import com.valdetra.datacapture.model.subscription.SubscriptionResponse
import com.valdetra.datacapture.sfbarcode.SFCameraView
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import retrofit2.Call
import retrofit2.Response
import standin.upload.UploadServer
import upload.UploadSuccessResponse

@RunWith(RobolectricTestRunner::class)
class UploadAndAnalyticsTest {

    /**
     * Each test gets a fresh folder for the server's received files, removed afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: UploadServer
    private lateinit var activity: FragmentActivity
    private lateinit var analyzer: BarcodeAnalyzer
    /**
     * "A-7" is the value that comes back as the second part of the upload user id, as the USERS
     * property and as an event name.
     */
    private val subscription = SubscriptionResponse("ok", Result(true, false, "", "", "", "", "A-7"), "200", null, null)

    @Before
    fun setUp() {
        // Upload workers are pointed at this server before any work is enqueued; it is closed
        // again in tearDown.
        server = UploadServer(folder.newFolder("server")).apply { pointWorkersHere() }
        // WorkManager must be initialised for tests before a session or job enqueues work, or
        // WorkManager.getInstance has no instance to return.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun tearDown() {
        server.close()
        ScanTestSupport.shutdownCamera()
    }

    /** A barcode session with data tracking on, behind the licence check, past the upload interval. */
    private fun start(subscribed: Boolean = true) {
        activity = ScanTestSupport.startActivity()
        // Set before the session starts, so this id appears as the sixth part of the upload's user
        // id.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val view = ScanTestSupport.show(activity, ::SFCameraView)
        val reader = SFBarcodeCaptureSession.createScanSession(activity, "key", view, DecodeConfig.ANY)
            .setOnBarcodeScanResultCallback(ignoring()).setEnableDataTracking(true)
        // The cast reaches the analyzer, so tests can set its subscription, capture time and
        // config directly.
        analyzer = (reader as BaseCameraCaptureScan).analyzer as BarcodeAnalyzer
        ScanTestSupport.openLicenceGate(analyzer)
        // With no subscription response, the analytics test expects the first report to send no
        // events.
        if (subscribed) analyzer.subscriptionResponse = subscription
        // A last capture time of 0 is far outside the upload interval, so the first failed scan
        // may upload; setting it to the current time blocks the upload.
        analyzer.lastCaptureTime = 0
    }

    /** A dim frame (low light) with [code] small (long distance) in its middle, on white. */
    private fun dimFrame(code: Bitmap): Bitmap = ScanTestSupport.plainPicture(480, 640, Color.rgb(40, 40, 40)).also {
        // Centres the code. In the 480 by 640 frame with a 100 by 100 code, x = 240 - 50 = 190 and
        // y = 320 - 50 = 270.
        val (x, y) = 240f - code.width / 2 to 320f - code.height / 2
        // The white rectangle reaches 20 px past each edge of the code, for example from (170,
        // 250) to (310, 390), and the code is drawn over it.
        Canvas(it).apply { drawRect(x - 20, y - 20, x + code.width + 20, y + code.height + 20, Paint().apply { color = Color.WHITE }) }
            .drawBitmap(code, x, y, null)
    }

    /** A callback (or call) that takes whatever it is given and does nothing. */
    private inline fun <reified T> ignoring(): T = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

    private fun await(what: () -> Boolean) {
        // Wall-clock deadline of 20 s, not Robolectric's clock, so advancing the shadow clock does
        // not shorten the wait.
        val end = System.currentTimeMillis() + 20_000
        // spin lets queued main-thread and background work run between checks, every 50 ms.
        while (!what() && System.currentTimeMillis() < end) ScanTestSupport.spin(50)
        // The condition is checked once more, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(what())
    }

    /**
     * listFiles gives null when the folder does not exist, so orEmpty turns a missing store into
     * an empty list.
     */
    private fun stored() = File(activity.filesDir, "Valdetra").listFiles().orEmpty().toList()

    @Test
    fun failedScanUploadsTheFrameWithItsUserIdAndUseCase() {
        start()
        // A GS1 DataBar: its region is found, but the decoder does not read this kind of code.
        val dataBar = javaClass.getResourceAsStream("databar.png").use { BitmapFactory.decodeStream(it) }
        ScanTestSupport.deliver(activity, dimFrame(dataBar))
        // Both must hold: the server got the frame and the local copy was removed after the
        // upload.
        await { server.uploads.isNotEmpty() && stored().isEmpty() }
        val upload = server.uploads.single()
        // Slash-joined parts: "DEV", the subscription's "A-7", "Android", the package name,
        // "2.0.0", the ANDROID_ID set in start, and "Barcode".
        assertEquals("DEV/A-7/Android/${activity.packageName}/2.0.0/a1b2c3/Barcode", upload.userId)
        // Built from the dim background and the small code of dimFrame.
        assertEquals("LowLight_LongDistance_D2", upload.useCase)
        assertNotNull(upload.file.inputStream().use { BitmapFactory.decodeStream(it) })
        // The upload ran as work tagged with the upload worker's class name, and it succeeded.
        assertUploaded(UploadBackgroundWorker::class.java.name)
    }

    @Test
    fun noUploadInsideTheIntervalOrWithDataTrackingOff() {
        start()
        ScanTestSupport.deliver(activity, ScanTestSupport.plainPicture(480, 640, Color.WHITE))
        val attempt = BarcodeAnalyzer.ScanAttempt("bar_code", false, false, "40*40", "D2")
        val picture = ScanTestSupport.plainPicture(40, 40, Color.GRAY)
        // A lambda, so each call queries WorkManager again.
        val enqueued = { WorkManager.getInstance(context).getWorkInfosByTag(UploadBackgroundWorker::class.java.name).get().size }

        // A capture time of now is inside the upload interval, so this run enqueues nothing.
        analyzer.lastCaptureTime = System.currentTimeMillis()
        ScanResultUploadJob(analyzer, attempt, picture).run()
        analyzer.lastCaptureTime = 0
        val config = analyzer.cameraUserConfig!!
        // Outside the interval again, but with data tracking switched off, which must also block
        // the upload.
        analyzer.cameraUserConfig = config.copy(isDataTracking = false)
        ScanResultUploadJob(analyzer, attempt, picture).run()
        // Neither blocked run enqueued work or left a frame in the store.
        assertEquals(0, enqueued())
        assertTrue(stored().isEmpty())

        analyzer.cameraUserConfig = config
        // With the original config and the interval passed, the same job now enqueues exactly one
        // upload.
        ScanResultUploadJob(analyzer, attempt, picture).run()
        assertEquals(1, enqueued())
    }

    /** The work tagged [tag] has ended, succeeded and holds the server's answer. */
    private fun assertUploaded(tag: String) {
        // isFinished is true for succeeded, failed or cancelled work, so success is checked
        // separately after the wait.
        await { WorkManager.getInstance(context).getWorkInfosByTag(tag).get().single().state.isFinished }
        val work = WorkManager.getInstance(context).getWorkInfosByTag(tag).get().single()
        assertEquals(WorkInfo.State.SUCCEEDED, work.state)
        // The worker puts the server's JSON reply under "uploadsuccess"; a missing key fails here
        // through the !!.
        assertTrue(work.outputData.getString("uploadsuccess")!!.contains("\"message\":\"File uploaded\""))
    }

    @Test
    fun backgroundWorkerUploadsItsFileAndDeletesIt() {
        val file = File(context.cacheDir, "scan.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // BackgroundWorker reads the userId, useCase and imgPath keys; the file's deletion marks
        // the end of its upload.
        val input = workDataOf("userId" to "user", "useCase" to "LowLight_D1", "imgPath" to file.path)
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequestBuilder<BackgroundWorker>().setInputData(input).build())
        await { !file.exists() }
        val upload = server.uploads.single()
        assertEquals("user" to "LowLight_D1", upload.userId to upload.useCase)
        assertEquals(listOf<Byte>(1, 2, 3), upload.file.readBytes().toList())
        assertUploaded(BackgroundWorker::class.java.name)

        // Without a use case nothing is sent, and the work fails.
        file.writeBytes(byteArrayOf(4))
        val failed = OneTimeWorkRequestBuilder<BackgroundWorker>().setInputData(workDataOf("userId" to "user", "imgPath" to file.path)).build()
        WorkManager.getInstance(context).enqueue(failed)
        // Waits on this request's id, because the first, succeeded work carries the same tag.
        await { WorkManager.getInstance(context).getWorkInfoById(failed.id).get()!!.state.isFinished }
        assertEquals(WorkInfo.State.FAILED, WorkManager.getInstance(context).getWorkInfoById(failed.id).get()!!.state)
    }

    @Test
    fun aServerErrorKeepsTheFileForImageUploadCallbackOnly() {
        // A Call whose every method returns null; it is only passed to the callbacks.
        val call = ignoring<Call<UploadSuccessResponse>>()
        // HTTP 500 with an empty body.
        val error = Response.error<UploadSuccessResponse>(500, "".toResponseBody())
        val kept = folder.newFile()
        ImageUploadCallback(TestListenableWorkerBuilder.from(context, BackgroundWorker::class.java).build(), kept).onResponse(call, error)
        val deleted = folder.newFile()
        // UploadCallback takes the file first and the worker second, the reverse of
        // ImageUploadCallback.
        UploadCallback(deleted, TestListenableWorkerBuilder.from(context, UploadBackgroundWorker::class.java).build()).onResponse(call, error)
        // After the same error, ImageUploadCallback keeps its file while UploadCallback deletes
        // its file.
        assertTrue(kept.exists())
        assertFalse(deleted.exists())
    }

    @Test
    fun aScanAttemptSendsThreeEventsAndNoneWithoutASubscription() {
        // As the host app does; the log URL is on loopback, so nothing leaves the machine.
        val events = CopyOnWriteArrayList<EventLog>()
        AppCenter.setLogUrl("https://127.0.0.1:1")
        // setListener is reached by reflection and made accessible; it is static, so it is invoked
        // on null.
        Analytics::class.java.getDeclaredMethod("setListener", AnalyticsListener::class.java).apply { isAccessible = true }
            .invoke(null, object : AnalyticsListener {
                // Only event logs are kept, as they are about to be sent; a copy-on-write list
                // lets the App Center thread add while the test reads.
                override fun onBeforeSending(log: Log) { if (log is EventLog) events.add(log) }
                override fun onSendingFailed(log: Log, e: Exception) {}
                override fun onSendingSucceeded(log: Log) {}
            })
        // Only Analytics is started, after the log URL and listener are in place.
        AppCenter.start(context, "00000000-0000-0000-0000-000000000000", Analytics::class.java)
        start(subscribed = false)
        // Runs with no subscription, so the expected list holds only the three events of the later
        // scan.
        AnalyticsReportJob(analyzer, "FAIL", BarcodeAnalyzer.ScanAttempt("bar_code", true, true, "40*40", "D2")).run()

        // From here on, attempts are reported.
        analyzer.subscriptionResponse = subscription
        val qr = MultiFormatWriter().encode("FAR", BarcodeFormat.QR_CODE, 100, 100, mapOf(EncodeHintType.MARGIN to 1))
        // Turns the bit matrix into row-major pixels: index i is column i % width and row i /
        // width, so with width 100, index 250 is (50, 2).
        val pixels = IntArray(qr.width * qr.height) { if (qr[it % qr.width, it / qr.width]) Color.BLACK else Color.WHITE }
        ScanTestSupport.deliver(activity, dimFrame(Bitmap.createBitmap(pixels, qr.width, qr.height, Bitmap.Config.ARGB_8888)))
        // App Center sends its batches on timers of the Android clock.
        await { ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); events.size >= 3 }
        val pass = "TOTAL PASS"
        val both = arrayOf("LONG DISTANCE" to pass, "LOW LIGHT" to pass)
        // Compared as an ordered list of event names with all their string properties, so order,
        // names and values must match exactly.
        assertEquals(
            listOf(
                "BARCODE" to mapOf("USERS" to "A-7", "OVERALL RESULT" to pass, "TYPE OF CODE" to "qr_code", *both),
                "A-7" to mapOf(
                    "BARCODE" to "Total Scan Performed", "BARCODE TYPE" to "qr_code", "BARCODE 2D CODE RESULT" to pass,
                    "BARCODE RESULT" to pass, "2.0.0 BARCODE" to pass, *both
                ),
                "VERSION" to mapOf("2.0.0 BARCODE" to pass)
            ),
            events.map { e -> e.name to e.typedProperties.associate { it.name to (it as StringTypedProperty).value } }
        )
    }
}
