/*
 * Carries one successful barcode read: its text, format, geometry and scan type.
 */
package com.valdetra.datacapture.model

import android.graphics.PointF
import android.graphics.RectF

import com.valdetra.datacapture.utils.BarcodeFormat

/**
 * points is a var and counts in equals and hashCode.
 */
data class ScanResultSuccess(
    val text: String,
    val barcodeFormat: BarcodeFormat,
    val isLongDistance: Boolean,
    var points: ArrayList<PointF>,
    val boundingBox: RectF,
    val modelScanType:String
)
