/*
 * Holds fixed user-facing texts for license errors as compile-time constants, most pairing a code
 * title line with an explanation after a newline. Nothing here chooses among them, so callers pick
 * the constant for a code.
 */
package com.valdetra.datacapture.utils

/**
 * Error Codes Messages
 *
 */
object ErrorMessageUtils {

    /**
     * One constant covers codes 9, 10 and 11, so all three show the same text.
     */
    const val Error_9 = "Error 9, Error 10, Error 11 - Validation Failed\n" +
            "The license key validation failed. Make sure you are using a valid license key and check your account for available device activations. If this doesn’t fix the problem, please send the error, device model and Acme Imaging SDK version through this contact form."

    const val Error_12 = "Error 12 - License Key Missing\n" +
            "No License key was set. Please set a valid license key"

    const val Error_13 = "Error 13 - License Key Expired\n" +
            "The license key validation failed. Your license key has expired, please log into your account at www.acme.example and request an extension or contact support through this contact form."

    const val Error_19 = "Error 19 - Device Activation Failed\n" +
            "The device activation failed. Please connect to the Internet and restart the app."

    /**
     * Unlike the others it has no title line and reads as a pending-status notice.
     */
    const val Error_0 = "Please wait while your license key is being verified"

}
