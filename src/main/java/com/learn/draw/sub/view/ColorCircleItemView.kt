/*
 * Draws a round color swatch. A white disc fills the view's width, and inside it sits either a
 * five-stop vertical gradient with a faint dark ring or a solid color framed by a darker ring of
 * the same hue. When the view is selected, a small centered ring marker is added. setColor and
 * setColorful switch modes and post a redraw; one Paint serves every step, so steps that change
 * its style reset it.
 */
package com.learn.draw.sub.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.support.annotation.ColorInt
import android.view.View

import com.learn.draw.sub.R

class ColorCircleItemView : View {
    /**
     * Serves as the ring thickness and as the inset between successive circles.
     */
    private val strokeWidth = resources.getDimensionPixelSize(R.dimen.dimen_2dp)
    private val paint: Paint = Paint()
    private var color: Int = Color.BLACK
    private var colorful: Boolean = false
    private val selectedRadius: Float = resources.getDimensionPixelSize(R.dimen.dimen_6dp).toFloat()

    constructor(context: Context) : super(context) {
        paint.style = Paint.Style.FILL
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas?) {
        // Every radius comes from half the width, so a non-square view gets circles sized by width
        // but centered vertically by height.
        var radiusByW: Float = (canvas?.width ?: 0) / 2f
        val radiusByH: Float = (canvas?.height ?: 0) / 2f
        paint.color = Color.WHITE
        canvas?.drawCircle(radiusByW, radiusByH, radiusByW, paint)
        if (colorful) {

            var radius = radiusByW - strokeWidth
            val colors = intArrayOf(0xfff30678.toInt(), 0xffff6345.toInt(), 0xffffd201.toInt(), 0xff78e700.toInt(), 0xff319de3.toInt())
            // On a square view the gradient runs from the inner circle's top edge to its bottom
            // edge, with stops at 0, 0.25, 0.5, 0.75 and 1.
            val gradient = LinearGradient(radiusByW, strokeWidth.toFloat(), radiusByW, (strokeWidth + radius * 2), colors, floatArrayOf(0f, .25f, .5f, .75f, 1f), Shader.TileMode.REPEAT)
            paint.shader = gradient
            canvas?.drawCircle(radiusByW, radiusByH, radius, paint)
            paint.shader = null
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth.toFloat()
            paint.color = Color.argb(51, 0, 0, 0)
            // Moving in by half the stroke keeps the ring's outer edge on the gradient circle's
            // edge.
            radius -= (strokeWidth / 2)
            canvas?.drawCircle(radiusByW, radiusByH, radius, paint)
            // Fill style and zero width are restored because the same paint is reused on the next
            // draw.
            paint.style = Paint.Style.FILL
            paint.strokeWidth = 0f
        } else {
            val radius = radiusByW - strokeWidth
            // Each channel is scaled to 80% with integer math, e.g. 200 becomes 160, and alpha is
            // forced opaque; the true color is then drawn one strokeWidth further in, leaving this
            // darker ring visible.
            paint.color = Color.argb(255, Color.red(color) * 8 / 10, Color.green(color) * 8 / 10, Color.blue(color) * 8 / 10)
            canvas?.drawCircle(radiusByW, radiusByH, radius, paint)
            val colorRadius = radius - strokeWidth
            paint.color = color
            canvas?.drawCircle(radiusByW, radiusByH, colorRadius, paint)
        }

        // isSelected comes from View; the marker is a disc of selectedRadius in a fixed color with
        // a white center inset by strokeWidth.
        if (isSelected) {
            paint.color = -0x29292a
            canvas?.drawCircle(radiusByW, radiusByH, selectedRadius, paint)
            val colorRadius = selectedRadius - strokeWidth
            paint.color = Color.WHITE
            canvas?.drawCircle(radiusByW, radiusByH, colorRadius, paint)
        }

    }

    fun setColor(@ColorInt color: Int) {
        colorful = false
        this.color = color
        postInvalidate()
    }

    fun setColorful() {
        colorful = true
        postInvalidate()
    }
}
