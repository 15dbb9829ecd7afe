package com.valdetra.datacapture.textinternal

import android.content.Context
import android.graphics.Bitmap
import com.valdetra.datacapture.config.TextCaptureConfig

/**
 * Reads the one character on a tyre crop; the reading is [CharRecognizer]'s with the config's model.
 */
class TextRecognizer(private val charRecognizer: CharRecognizer) {

    data class RecognizedText(val text: String, val confidence: Float)

    /**
     * Same count and order as CharRecognizer's list; only the type changes.
     */
    fun recognize(bitmap: Bitmap): List<RecognizedText> =
        charRecognizer.recognize(bitmap).map { RecognizedText(it.text, it.confidence) }

    companion object {
        fun create(activity: Context, config: TextCaptureConfig, key: String) =
            TextRecognizer(CharRecognizer.create(activity, config, key))
    }
}

/**
 * A second name for the same class.
 */
typealias TextRecognitionModel = TextRecognizer
