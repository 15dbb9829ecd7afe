package com.valdetra.datacapture.config

/**
 *  Web Service Config
 */
enum class WebServiceCaptureConfig {
    /**
     * Picks which web service capture flow is used.
     */
    SUGARCANE,
    SWITCH
}
