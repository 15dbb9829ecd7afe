package com.valdetra.datacapture.config

/**
 *  This enum is used to identify the color setting in order to scan the VIN NUMBERS
 */
enum class VinNumberColorConfig {
    /**
     * Each constant names the color setting a VIN scan uses.
     */
    BLACK,
    SILVER
}
