package com.valdetra.datacapture.core.source.super_resolution

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix

/**
 * Super resolution for small, far-away codes: each image is turned upright and enlarged twice
 * over with filtering. With [enabled] false the images come back unchanged.
 */
class Enhancement(private val enabled: Boolean) {

    private var ready = false

    @Suppress("UNUSED_PARAMETER")
    fun init(context: Context, modelName: String, device: Device, numThreads: Int) {
        // Until init runs, process only rotates.
        ready = true
    }

    fun process(images: Array<Bitmap>, rotationDegrees: Int): ProcessResult {
        val start = System.currentTimeMillis()
        // A 640x480 frame turned by 90 degrees comes back 960x1280; without scaling, 480x640.
        val factor = if (enabled && ready) SCALE else 1f
        val matrix = Matrix().apply {
            postRotate(rotationDegrees.toFloat())
            postScale(factor, factor)
        }
        val enhanced = images.map { Bitmap.createBitmap(it, 0, 0, it.width, it.height, matrix, true) }
        // Preparation time is always 0 and there are no labels.
        return ProcessResult(listOf(EnhancementResult(enhanced)), emptyArray(), 0L, System.currentTimeMillis() - start)
    }

    private companion object {
        const val SCALE = 2f
    }
}
