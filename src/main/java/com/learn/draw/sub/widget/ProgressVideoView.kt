/*
 * Draws a grey track with a coloured arc over it whose sweep follows the stored progress.
 */
package com.learn.draw.sub.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Video export progress as a ring filling clockwise; progress runs from 0 to 1000.
 */
class ProgressVideoView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8 * resources.displayMetrics.density
    }
    private val oval = RectF()
    private var progress = 0

    fun setProgress(progress: Int) {
        // Out-of-range values are clamped: 1200 draws a full ring, and −5 an empty one.
        this.progress = progress.coerceIn(0, 1000)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Half the stroke lies outside the path, so this inset keeps the ring inside the view.
        val inset = paint.strokeWidth / 2
        oval.set(inset, inset, width - inset, height - inset)
        paint.color = Color.LTGRAY
        canvas.drawArc(oval, 0f, 360f, false, paint)
        paint.color = Color.rgb(0x1E, 0x88, 0xE5)
        // Starts at the top (−90°); a progress of 250 sweeps 90°, a quarter ring.
        canvas.drawArc(oval, -90f, progress * 360f / 1000, false, paint)
    }
}
