/*
 * Listens to an ArObjectTracker and draws what it tracks: onTrackingChanged stores the new list
 * and asks the attached view to redraw, and the view's onDraw then calls draw. Stroke, text and
 * gaps are given in dp and scaled by screen density.
 */
package com.valdetra.ui.ar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/**
 * Draws each tracked object's box in its colour with its label above it, outlined or, with
 * [fill], filled.
 */
class BoundingBoxArOverlay(context: Context, fill: Boolean) : ArObjectTracker.TrackingListener {

    private val density = context.resources.displayMetrics.density
    private var view: ArOverlayView? = null

    /**
     * Written by onTrackingChanged and read by draw, possibly on different threads; volatile makes
     * each new list visible to the drawing side, and the list is swapped whole, never edited.
     */
    @Volatile
    var arObjects: List<ArObject> = emptyList()
        private set

    private val boxPaint = Paint().apply {
        style = if (fill) Paint.Style.FILL else Paint.Style.STROKE
        // A 3 dp stroke: at density 2 that is 6 px.
        strokeWidth = 3 * density
        isAntiAlias = true
    }
    private val labelPaint = Paint().apply {
        color = Color.WHITE
        textSize = 14 * density
        isAntiAlias = true
    }

    internal fun attach(overlayView: ArOverlayView) {
        view = overlayView
    }

    override fun onTrackingChanged(objects: List<ArObject>) {
        arObjects = objects
        view?.postInvalidate()
    }

    fun draw(canvas: Canvas) {
        for (ao in arObjects) {
            boxPaint.color = ao.color
            canvas.drawRect(ao.boundingBox, boxPaint)
            // The label's baseline sits 4 dp above the box's top edge.
            canvas.drawText(ao.label, ao.boundingBox.left, ao.boundingBox.top - 4 * density, labelPaint)
        }
    }
}
