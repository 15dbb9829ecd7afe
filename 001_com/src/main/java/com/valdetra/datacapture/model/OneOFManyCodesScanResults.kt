package com.valdetra.datacapture.model

/**
 * One code of a one-of-many scan; equal text and format make equal results.
 */
data class OneOFManyCodesScanResults(
    val text: String,
    val format: String
)
