package com.valdetra.datacapture.core.source.super_resolution

/**
 * What one enhancement run gives: its results, their labels, and how long preparing and
 * enhancing took in milliseconds.
 */
class ProcessResult(
    val results: List<EnhancementResult>?,
    val labels: Array<String>,
    val preprocessTimeMs: Long,
    val processTimeMs: Long
)
