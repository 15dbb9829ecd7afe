package com.valdetra.datacapture.textinternal

import android.content.Context
import android.graphics.Bitmap
import com.valdetra.datacapture.config.TextCaptureConfig
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.task.vision.classifier.ImageClassifier

/**
 * Reads the one character on a crop with the character classifier model: the tyre model for
 * TYRE_NUMBER, the container model for every other config.
 */
class CharRecognizer(private val classifier: ImageClassifier) {

    data class CharResult(val text: String, val confidence: Float)

    /** The best reading first; empty when the model finds no character. */
    fun recognize(bitmap: Bitmap): List<CharResult> =
        classifier.classify(TensorImage.fromBitmap(bitmap))[0].categories.map { CharResult(it.label, it.score) }

    companion object {
        fun create(activity: Context, config: TextCaptureConfig, key: String): CharRecognizer {
            // Only TYRE_NUMBER selects the tyre model; any other config, including one added
            // later, gets the container model.
            val modelType = if (config == TextCaptureConfig.TYRE_NUMBER) ModelAssembler.ModelType.TIRE_CLS
            else ModelAssembler.ModelType.CONTAINER_CLS
            return CharRecognizer(ImageClassifier.createFromFileAndOptions(
                ModelAssembler.prepareModel(activity, modelType, key),
                ImageClassifier.ImageClassifierOptions.builder().build()
            ))
        }
    }
}

/**
 * A second name for the same class; both names refer to one type.
 */
typealias CharRecognizerBase = CharRecognizer
