package com.valdetra.datacapture.textinternal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.task.core.BaseOptions
import org.tensorflow.lite.task.vision.detector.ObjectDetector

/** A character box on the detector's input image and the detector's score for it. */
data class DetectedBox(var box: RectF, val confidence: Float)

/**
 * Finds the characters of a container number with the container detection model (416x416
 * letterboxed input).
 */
class Yolov5Detector {
    /**
     * setup must run before loadModel, which reads options. loadModel must run before detect;
     * otherwise the lateinit access throws.
     */
    private lateinit var options: ObjectDetector.ObjectDetectorOptions
    private lateinit var detector: ObjectDetector

    /** Every box is kept: the caller applies its own confidence cut. */
    fun setup() {
        // Only the thread count is set; no score threshold or result limit is set, so every
        // detection comes back.
        options = ObjectDetector.ObjectDetectorOptions.builder()
            .setBaseOptions(BaseOptions.builder().setNumThreads(4).build()).build()
    }

    /** Nothing to read apart: the weights are inside the model file [loadModel] assembles. */
    fun loadWeights() {}

    fun loadModel(activity: Context, key: String) {
        detector = ObjectDetector.createFromFileAndOptions(
            ModelAssembler.prepareModel(activity, ModelAssembler.ModelType.CONTAINER_DET, key), options
        )
    }

    fun detect(bitmap: Bitmap): List<DetectedBox> =
        detector.detect(TensorImage.fromBitmap(bitmap)).map { DetectedBox(it.boundingBox, it.categories[0].score) }
}
