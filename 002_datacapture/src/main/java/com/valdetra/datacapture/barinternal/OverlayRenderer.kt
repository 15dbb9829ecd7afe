package com.valdetra.datacapture.barinternal

import android.content.Context
import android.graphics.RectF

/**
 * Keeps the detection boxes of the latest frame as the analyzer last rendered them; on screen the
 * same boxes are drawn by the AR overlay.
 */
internal class OverlayRenderer(context: Context) {

    /**
     * Replaced whole by render, never changed in place, so a list read earlier stays as it was.
     */
    var boxes: List<RectF> = emptyList()
        private set

    /**
     * Replaces the boxes with copies of the detections' locations, so a later change to a
     * detection does not move its box.
     */
    fun render(detections: List<Detections.Detection>) {
        boxes = detections.map { RectF(it.location) }
    }
}
