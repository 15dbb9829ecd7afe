/*
 * Builds a camera text-capture session by choosing an analyzer from the text capture config, then
 * handing it, with the license key and camera view, to SFBaseCameraCaptureScanSession. Both
 * createScanSession overloads call returnAnayzer before the base session is created, so the
 * analyzer choice is already fixed by then.
 */
package com.valdetra.datacapture.text

import androidx.fragment.app.FragmentActivity

import com.valdetra.datacapture.config.TextCaptureConfig
import com.valdetra.datacapture.core.SFBaseCameraCaptureScanSession
import com.valdetra.datacapture.core.camera.ValdetraReader
import com.valdetra.datacapture.core.camera.analyze.Analyzer
import com.valdetra.datacapture.sftext.SFCameraView
import com.valdetra.datacapture.textinternal.IdCardTextAnalyzer
import com.valdetra.datacapture.textinternal.TextAnalyzer

object SFTextCaptureSession {

    fun createScanSession(
        appContext: FragmentActivity,
        VALDETRA_LICENSE_KEY: String,
        sfCameraView: SFCameraView,
        textCaptureConfig: TextCaptureConfig,
    ): ValdetraReader {
        return SFBaseCameraCaptureScanSession.createScanSession(
            appContext, VALDETRA_LICENSE_KEY, sfCameraView,returnAnayzer(appContext, sfCameraView, textCaptureConfig, VALDETRA_LICENSE_KEY)
        )
    }

    /**
     * Same as the overload above, except that setPreZoom is passed through unchanged to the base
     * session.
     */
    fun createScanSession(
        appContext: FragmentActivity,
        VALDETRA_LICENSE_KEY: String,
        sfCameraView: SFCameraView,
        textCaptureConfig: TextCaptureConfig,
        setPreZoom: Float
    ): ValdetraReader {
        return SFBaseCameraCaptureScanSession.createScanSession(
            appContext, VALDETRA_LICENSE_KEY, sfCameraView, returnAnayzer(appContext, sfCameraView, textCaptureConfig, VALDETRA_LICENSE_KEY), setPreZoom
        )
    }

    /**
     * TYRE_NUMBER is the only config routed to IdCardTextAnalyzer; every other TextCaptureConfig
     * value falls to TextAnalyzer, and both receive the same four arguments.
     */
    fun returnAnayzer(
        appContext: FragmentActivity,
        sfCameraView: SFCameraView,
        textCaptureConfig: TextCaptureConfig,
        VALDETRA_LICENSE_KEY: String
    ): Analyzer<Any> {
        // Assigned exactly once in either branch, which lets it stay a val.
        val analyzer: Analyzer<Any>
        //Tyre is handled specially through IdCardTextAnalyzer
        if (textCaptureConfig == TextCaptureConfig.TYRE_NUMBER) {
            analyzer = IdCardTextAnalyzer(
                appContext, sfCameraView, textCaptureConfig, VALDETRA_LICENSE_KEY
            )
        }else{
            analyzer = TextAnalyzer(
                appContext, sfCameraView, textCaptureConfig, VALDETRA_LICENSE_KEY
            )
        }
        return analyzer
    }
}
