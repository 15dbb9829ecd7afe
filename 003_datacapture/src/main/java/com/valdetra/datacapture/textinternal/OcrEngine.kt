package com.valdetra.datacapture.textinternal

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.RectF
import java.io.File
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.task.vision.detector.ObjectDetector

object TextDetection {
    /** A character box; [order] is its place from left to right. */
    class TextBox(val order: Int, private val box: RectF, val confidence: Float) {
        /**
         * Null until a caller maps the box; nothing in this class sets it.
         */
        var mappedBox: RectF? = null

        /** A copy, so callers can map it. */
        fun boundingBox() = RectF(box)
    }
}

/** Finds the characters on a tyre image with the tyre detection model the caller assembled. */
class OcrEngine(private val detector: ObjectDetector) {

    /**
     * Order follows the left edge. sortedBy is stable, so boxes with equal left edges keep the
     * detector's order. Each detection must have at least one category.
     */
    fun recognize(bitmap: Bitmap): List<TextDetection.TextBox> =
        detector.detect(TensorImage.fromBitmap(bitmap)).sortedBy { it.boundingBox.left }
            .mapIndexed { i, d -> TextDetection.TextBox(i, d.boundingBox, d.categories[0].score) }

    companion object {
        /** The model is read from [modelFile]; [assets] is not needed for it. */
        fun create(assets: AssetManager, modelFile: File?) =
            OcrEngine(ObjectDetector.createFromFileAndOptions(modelFile, ObjectDetector.ObjectDetectorOptions.builder().build()))
    }
}
