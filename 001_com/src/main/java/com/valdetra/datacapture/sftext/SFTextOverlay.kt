package com.valdetra.datacapture.sftext

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Text Capture Overlay
 */
object SFTextOverlay {
    /**
     * These are shared across all overlays because this is an object; each setup call overwrites
     * them.
     */
    var isBorderCornersRounded = true
    var mTopLeftColor = Color.parseColor("#2256DE")
    var mTopRightColor = Color.parseColor("#FF543E")
    var mBottomLeftColor = Color.parseColor("#FFAF4D")
    var mBottomRightColor = Color.parseColor("#3098F1")

    fun setTextCaptureOverlay(
        surfaceView: SurfaceView,
        heightCropPercent: Int,
        widthCropPercent: Int,
        topLeftColor: Int,
        topRightColor: Int,
        bottomLeftColor: Int,
        bottomRightColor: Int,
        borderCornersRounded: Boolean
    ) {
        isBorderCornersRounded = borderCornersRounded
        mTopLeftColor = topLeftColor
        mTopRightColor = topRightColor
        mBottomLeftColor = bottomLeftColor
        mBottomRightColor = bottomRightColor

        // Media overlay z-order places this surface above the camera preview surface but below the
        // window's views.
        surfaceView.setZOrderMediaOverlay(true)
        surfaceView.holder.setFormat(PixelFormat.TRANSPARENT)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // SurfaceView skips onDraw by default; clearing that flag lets the invalidate in
                // surfaceChanged trigger a redraw of the view.
                surfaceView.setWillNotDraw(false)
            }

            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {
                surfaceView.invalidate()
                // Cut out the overlay. This runs after surfaceCreated and on every resize, and the
                // cut-out is drawn into the surface itself, so each size gets its own.
                drawOverlay(holder, heightCropPercent, widthCropPercent)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
            }
        })
    }

    // Draw the overlay
    fun drawOverlay(
        holder: SurfaceHolder,
        heightCropPercent: Int,
        widthCropPercent: Int
    ): RectF {
        // lockCanvas can return null if the surface is not ready, and every later call here
        // assumes it is not null.
        val canvas = holder.lockCanvas()
        val paint = Paint()
        // A fresh Paint is black, so alpha 60 gives a dim translucent shade across the whole
        // surface before the hole is cut.
        paint.alpha = 60
        canvas.drawPaint(paint)
        // Cut a clear hole in the canvas which forms the scan window
        val clearPaint = Paint()
        // CLEAR mode erases pixels instead of painting them, and the transparent pixel format set
        // at setup lets the camera show through the cleared rectangle.
        clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        clearPaint.style = Paint.Style.FILL
        clearPaint.color = Color.WHITE
        val strokePaint = Paint()
        strokePaint.style = Paint.Style.STROKE
        strokePaint.color = Color.WHITE
        strokePaint.strokeWidth = 4f
        val surfaceFrame = holder.surfaceFrame
        val screenWidth = surfaceFrame.width()
        val screenHeight = surfaceFrame.height()
        // The margins halve the crop percent on each side, so 40 percent of a 1000 px tall surface
        // gives top 200 and bottom 800; these two lines keep integer math until the final
        // division.
        val topMargin = screenHeight * heightCropPercent / 2 / 100.toFloat()
        val leftMargin = screenWidth * widthCropPercent / 2 / 100.toFloat()
        // The halving is in floats, so an odd percent keeps its half point; 45 gives 22.5.
        val rightMargin = (1 - widthCropPercent / 2f / 100f) * screenWidth
        val bottomMargin = (1 - heightCropPercent / 2f / 100f) * screenHeight
        val rectF = RectF(leftMargin, topMargin, rightMargin, bottomMargin)
        canvas.drawRoundRect(rectF, 10f, 10f, clearPaint)

        // Draw the four corners of the scan box, each in its own color
        val cornerLineLength = 60
        val cornerPaint = Paint()
        cornerPaint.color = mTopLeftColor
        cornerPaint.style = Paint.Style.STROKE
        cornerPaint.strokeWidth = 5f
        cornerPaint.isAntiAlias = true
        // CornerPathEffect rounds the single bend in each corner path; BEVEL only flattens the
        // join.
        if (isBorderCornersRounded) {
            cornerPaint.strokeJoin = Paint.Join.ROUND
            cornerPaint.pathEffect = CornerPathEffect(20f)
        } else {
            cornerPaint.strokeJoin = Paint.Join.BEVEL
        }

        // Top Left Corner
        var path = Path()
        path.moveTo(leftMargin, topMargin + cornerLineLength)
        path.lineTo(leftMargin, topMargin)
        path.lineTo(leftMargin + cornerLineLength, topMargin)
        canvas.drawPath(path, cornerPaint)

        // Top Right Corner
        path = Path()
        // One Paint is reused for all four corners, so the color must be reset before each
        // drawPath.
        cornerPaint.color = mTopRightColor
        path.moveTo(rightMargin, topMargin + cornerLineLength)
        path.lineTo(rightMargin, topMargin)
        path.lineTo(rightMargin - cornerLineLength, topMargin)
        canvas.drawPath(path, cornerPaint)

        // Bottom Right Corner
        path = Path()
        cornerPaint.color = mBottomRightColor
        path.moveTo(rightMargin, bottomMargin - cornerLineLength)
        path.lineTo(rightMargin, bottomMargin)
        path.lineTo(rightMargin - cornerLineLength, bottomMargin)
        canvas.drawPath(path, cornerPaint)

        // Bottom Left Corner
        path = Path()
        cornerPaint.color = mBottomLeftColor
        path.moveTo(leftMargin, bottomMargin - cornerLineLength)
        path.lineTo(leftMargin, bottomMargin)
        path.lineTo(leftMargin + cornerLineLength, bottomMargin)
        canvas.drawPath(path, cornerPaint)

        // Text paint (set up but not used for drawing)
        val textPaint = Paint()
        textPaint.color = Color.WHITE
        textPaint.textSize = 34f
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

        // The canvas must be posted before returning or the surface stays locked and later draws
        // fail.
        holder.unlockCanvasAndPost(canvas)
        return rectF
    }
}
