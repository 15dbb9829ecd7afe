package com.valdetra.datacapture.core.source.super_resolution

import android.graphics.Bitmap

/**
 * The enhanced images, in the order they were given.
 */
class EnhancementResult(val enhancedImages: List<Bitmap>)
