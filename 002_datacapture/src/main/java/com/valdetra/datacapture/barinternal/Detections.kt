/*
 * Defines the contract for a recognizer that turns a bitmap into a list of detections. Each
 * Detection carries an id, a title, a confidence and a location rectangle. It also has four
 * optional corner points, nulls until set, and a box color that callers may change.
 */
package com.valdetra.datacapture.barinternal

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF

interface Detections {
    /**
     * The barcode regions found in the bitmap, in its pixel coordinates.
     */
    fun recognize(bitmap: Bitmap): ArrayList<Detection>

    /**
     * The internal constructor limits creation to this module.
     */
    class Detection internal constructor(
        id: String, title: String, confidence: Float, location: RectF
    ) {

        val id: String
        val title: String
        var location: RectF
        val confidence: Float

        var cornerOne: PointF? = null
        var cornerTwo: PointF? = null
        var cornerThree: PointF? = null
        var cornerFour: PointF? = null

        var boxColor = Color.parseColor("#1ab3fb")

        // Maps the passed rectangle in place and returns that same instance. It does not change
        // this detection's location.
        fun transformLocation(previewToCropTransform : Matrix, yolov4location: RectF): RectF{
            previewToCropTransform.mapRect(yolov4location)
            return yolov4location
        }

        override fun toString(): String {
            var resultString = ""
            resultString += "[" + id + "] "
            resultString += "$title "
            // The confidence is treated as a 0 to 1 fraction. For example, 0.873 prints as
            // "(87.3%) ".
            resultString += String.format("(%.1f%%) ", confidence * 100.0f)
            resultString += location.toString() + " "

            // The trim drops the trailing space added after the location.
            return resultString.trim { it <= ' ' }
        }

        init {
            this.id = id
            this.title = title
            this.location = location
            this.confidence = confidence
        }

    }
}
