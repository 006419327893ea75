/*
 * Draws count dots for a pager and redraws whenever setIndicator changes the page or the count.
 */
package com.learn.draw.sub.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A row of page dots, centred; the current page's dot is opaque.
 */
class RadiosView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    private var position = 0
    private var count = 0

    fun setIndicator(position: Int, count: Int) {
        this.position = position
        this.count = count
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = height / 4f
        val step = radius * 4
        // Each dot has a radius of a quarter of the height, and centres are 4r apart. Example:
        // width 200, height 20 and count 3 give radius 5 and centres at 80, 100 and 120. A count
        // of 0 draws nothing.
        val startX = (width - (count - 1) * step) / 2f
        for (i in 0 until count) {
            paint.alpha = if (i == position) 255 else 90
            canvas.drawCircle(startX + i * step, height / 2f, radius, paint)
        }
    }
}
