/*
 * Abstract contract for document capture: starting a capture from a config, attaching an optional
 * result launcher, and listing captured files.
 */
package com.valdetra.datacapture.model.session

import android.content.Intent

import androidx.activity.result.ActivityResultLauncher

import com.valdetra.datacapture.config.DocumentCaptureConfig

import java.io.File

abstract class SFDocumentReader() {
    /**
     * Returns a reader, so calls can be chained.
     */
    abstract fun startDocumentCapture(documentCaptureConfig: DocumentCaptureConfig) : SFDocumentReader
    abstract fun setOnActivityResultLauncher(resultLauncher: ActivityResultLauncher<Intent>?) : SFDocumentReader
    abstract fun getCapturedDocumentList(): List<File>
}
