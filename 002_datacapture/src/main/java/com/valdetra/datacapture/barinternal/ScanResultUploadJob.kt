/*
 * Runs after a scan and first nudges the zoom up when zoom modes call for it. If timing and config
 * allow, it then saves the frame bitmap and enqueues a WorkManager upload. The nudge blocks the
 * calling thread for about 300 ms. An upload needs four things: a user config, network, more than
 * resetIntervalMs since lastCaptureTime, and data tracking enabled.
 */
package com.valdetra.datacapture.barinternal

import android.graphics.Bitmap
import android.provider.Settings
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.valdetra.datacapture.barcode.analytics.UploadBackgroundWorker
import com.valdetra.datacapture.barinternal.BarcodeAnalyzer.ScanAttempt
import com.valdetra.datacapture.utils.ValdetraLog
import com.valdetra.datacapture.utils.StorageUtils
import java.util.Locale

internal class ScanResultUploadJob(
    private val scanner: BarcodeAnalyzer,
    private val conditions: ScanAttempt,
    private val bitmap: Bitmap
) {

    internal fun run() {
        if (scanner.oneTouchZoom || (scanner.autoZoom && conditions.longDistance) || ( scanner.autoZoom && scanner.oneOfMany )) {
            // This is null when there is no camera or no zoom state yet, and then the nudge is
            // skipped.
            val zoomLevel = scanner.camera?.cameraInfo?.zoomState?.value?.linearZoom
            if (zoomLevel != null && zoomLevel < scanner.maxNudgeZoom) {
                // The gap grows before each use, so the steps add 0.02 up to 0.11. A zoom of 0.40
                // goes 0.42, 0.43 … 0.51, and is compared with maxNudgeZoom only once, before the
                // loop.
                var gap = 0.01f
                repeat(10) {
                    gap += 0.01f
                    ValdetraLog.v("ZOOM FORMAT", String.format("%.2f", zoomLevel + gap))
                    val formattedZoom = String.format(Locale.US, "%.2f", zoomLevel + gap)
                    scanner.camera?.cameraControl?.setLinearZoom(formattedZoom.toFloat())
                    // About one camera frame between steps, so each level is applied before the next.
                    Thread.sleep(30)
                }
            }
        }
        val decodeType = conditions.decoder

        val localTime = System.currentTimeMillis()
        // Milliseconds elapsed since the last capture that led to an upload attempt.
        val counter = localTime - scanner.lastCaptureTime
        val userConfigResponse = scanner.cameraUserConfig
        if (userConfigResponse != null) {
            if (scanner.networkAvailable && counter > scanner.resetIntervalMs && userConfigResponse.isDataTracking) {
                // The time is stamped before the image is saved, so the next upload waits a full
                // resetIntervalMs from this point.
                scanner.lastCaptureTime = System.currentTimeMillis()

                // The !! calls throw if activity is null or if saving returns a null path.
                val imagePath = StorageUtils.addBitmapToStorage(bitmap, scanner.activity!!, "Valdetra", null)
                val realPath = StorageUtils.getPath(scanner.activity!!, imagePath!!)

                val uploadPath = StringBuilder()
                val bothPredicate = StringBuilder()
                // useCase is these prefixes followed by the decoder. Both flags set with decoder
                // "D2" give "LowLight_LongDistance_D2".
                if (conditions.lowLight) {
                    bothPredicate.append("LowLight_")
                }
                if (conditions.longDistance) {
                    bothPredicate.append("LongDistance_")
                }
                val androidId: String? = Settings.Secure.getString(
                    scanner.activity!!.contentResolver, Settings.Secure.ANDROID_ID
                )
                val result = scanner.subscriptionResponse?.result
                // Without a subscription result, the image has already been saved but no upload is
                // enqueued.
                if (result != null) {
                    // This gives
                    // "DEV/<analyticsId>/Android/<packageName>/2.0.0/<androidId>/Barcode", which
                    // the worker receives as "userId".
                    uploadPath.append("DEV").append("/")
                        .append(result.analyticsId).append("/").append("Android").append("/")
                        .append(scanner.activity?.packageName)
                        .append("/")
                        .append("2.0.0").append("/")
                        .append(androidId).append("/").append("Barcode")
                    val sendingData = Data.Builder().putString(
                            "userId", uploadPath.toString()
                        ).putString("useCase", "$bothPredicate$decodeType").putString("imgPath", realPath).build()
                    val uploadWorkRequest: WorkRequest = OneTimeWorkRequest.Builder(UploadBackgroundWorker::class.java).setInputData(sendingData).build()
                    WorkManager.getInstance(scanner.activity!!).enqueue(uploadWorkRequest)
                }
            } else {
                decodeType.equals("D2")
            }
        }
    }
}
