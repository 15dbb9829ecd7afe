package com.valdetra.ui.ar

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * The layer over the camera preview that draws the overlays added to it.
 */
class ArOverlayView(context: Context, attributeSet: AttributeSet?) : View(context, attributeSet) {

    private val overlays = ArrayList<BoundingBoxArOverlay>()

    /**
     * Attaching lets the overlay redraw this view; overlays draw in the order added, later ones on
     * top.
     */
    fun add(overlay: BoundingBoxArOverlay) {
        overlays.add(overlay)
        overlay.attach(this)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        overlays.forEach { it.draw(canvas) }
    }
}
