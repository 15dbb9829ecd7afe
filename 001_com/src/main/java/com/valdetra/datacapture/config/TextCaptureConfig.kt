/*
 * Text capture modes for tyres, containers by orientation, handwritten digits and generic text.
 */
package com.valdetra.datacapture.config

enum class TextCaptureConfig {
    TYRE_NUMBER,
    TYRE_DOT,
    CONTAINER_VERTICAL,
    CONTAINER_HORIZONTAL,
    HANDWRITTEN_DIGIT,
    GENERIC_TEXT
}
