/*
 * Builds camera scan sessions: each createScanSession overload wraps its arguments in a new
 * BaseCameraCaptureScan and returns it as a ValdetraReader. Kotlin picks the overload at compile
 * time from the declared type of the camera view (barcode, ID card, document, text or camera
 * package) and from whether setPreZoom is passed. The object keeps no state, so the sessions it
 * returns are independent of each other.
 */
package com.valdetra.datacapture.core

import android.app.Activity
import scan.TextCaptureAnalyzer
import com.valdetra.datacapture.core.camera.BaseCameraCaptureScan
import com.valdetra.datacapture.core.camera.ValdetraReader
import com.valdetra.datacapture.core.camera.analyze.Analyzer
import com.valdetra.datacapture.sfbarcode.SFCameraView

object SFBaseCameraCaptureScanSession {

    //Barcode
    fun createScanSession(
        activity : Activity,
        VALDETRA_LICENSE_KEY: String,
        sfCameraView: SFCameraView,
        analyzer: Analyzer<Any>
    ): ValdetraReader {
        // Without setPreZoom the constructor is called without a zoom argument, which leaves the
        // zoom to BaseCameraCaptureScan.
        return BaseCameraCaptureScan(
            activity,
            VALDETRA_LICENSE_KEY,
            sfCameraView,
            analyzer
        )
    }

    //Barcode
    fun createScanSession(
        activity : Activity,
        VALDETRA_LICENSE_KEY: String,
        sfCameraView: SFCameraView,
        analyzer: Analyzer<Any>,
        setPreZoom: Float
    ): ValdetraReader {
        // setPreZoom is passed on unchanged, and no range check happens here.
        return BaseCameraCaptureScan(
            activity, VALDETRA_LICENSE_KEY,
            sfCameraView, analyzer,
            setPreZoom
        )
    }

    //ID card
    fun createScanSession(
        appContext : Activity,
        VALDETRA_LICENSE_KEY: String,
        sfCameraView: com.valdetra.datacapture.sfidcard.SFCameraView,
        analyzer: Analyzer<Any>
    ): ValdetraReader {
        // Only a view from the ID card package selects this overload, and the analyzer is passed
        // through as given.
        return BaseCameraCaptureScan(
            appContext,
            VALDETRA_LICENSE_KEY, sfCameraView, analyzer
        )
    }

    //Document
    fun createScanSession(
        appContext : Activity,
        VALDETRA_LICENSE_KEY: String,
        sfCameraView: com.valdetra.datacapture.sfdocument.SFCameraView,
        analyzer: Analyzer<Any>
    ): ValdetraReader {
        // This works like the ID card overload and is chosen when the view comes from the document
        // package.
        return BaseCameraCaptureScan(
            appContext,
            VALDETRA_LICENSE_KEY, sfCameraView, analyzer
        )
    }

    //Text
    fun createScanSession(
        appContext : Activity,
        VALDETRA_LICENSE_KEY: String,
        sfCameraView: com.valdetra.datacapture.sftext.SFCameraView,
        analyzer: Analyzer<Any>
    ): ValdetraReader {
        // Text views have two overloads, and this one runs when no pre-zoom is supplied.
        return BaseCameraCaptureScan(
            appContext,
            VALDETRA_LICENSE_KEY, sfCameraView, analyzer
        )
    }

    //Text
    fun createScanSession(
        appContext : Activity,
        VALDETRA_LICENSE_KEY: String,
        sfCameraView: com.valdetra.datacapture.sftext.SFCameraView,
        analyzer: Analyzer<Any>,
        setPreZoom: Float
    ): ValdetraReader {
        // With a text view and a zoom value, both reach the constructor in the same order as the
        // parameters.
        return BaseCameraCaptureScan(
            appContext,
            VALDETRA_LICENSE_KEY,
            sfCameraView,
            analyzer,
            setPreZoom
        )
    }

    //Camera
    fun createScanSession(
        appContext : Activity,
        VALDETRA_LICENSE_KEY: String,
        sfCameraView: com.valdetra.datacapture.sfcamera.SFCameraView,
        analyzer: Analyzer<Any>,
        setPreZoom: Float
    ): ValdetraReader {
        // A camera-package view always comes with setPreZoom; the two camera overloads differ only
        // in whether the caller supplies an analyzer.
        return BaseCameraCaptureScan(
            appContext,
            VALDETRA_LICENSE_KEY,
            sfCameraView,
            analyzer,
            setPreZoom
        )
    }


    //Camera
    fun createScanSession(
        appContext : Activity,
        VALDETRA_LICENSE_KEY: String,
        sfCameraView: com.valdetra.datacapture.sfcamera.SFCameraView,
        setPreZoom: Float
    ): ValdetraReader {
        // When no analyzer is given, a TextCaptureAnalyzer is built from the same activity, view
        // and license key.
        return BaseCameraCaptureScan(
            appContext,
            VALDETRA_LICENSE_KEY,
            sfCameraView,
            TextCaptureAnalyzer(appContext,sfCameraView,VALDETRA_LICENSE_KEY),
            setPreZoom
        )
    }

}
