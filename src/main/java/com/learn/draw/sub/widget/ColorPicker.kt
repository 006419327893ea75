/*
 * Reports colour picks from an HSV field and two swatches to a ColorPickListener. onSizeChanged
 * builds the field's gradients, and onDraw paints the field, the swatches and the pick marker.
 * onTouchEvent turns a touch into either a swatch choice or a field point, which colorAt converts
 * to a colour.
 */
package com.learn.draw.sub.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.learn.draw.sub.callback.ColorPickListener

/**
 * A colour field (hue across; white at the top, the pure hue in the middle, black at the bottom)
 * above two swatches: the previous colour on the left and the default colour on the right.
 */
class ColorPicker(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
        color = Color.WHITE
    }
    private var listener: ColorPickListener? = null
    private var circleOnly = false
    private var prevColor = Color.BLACK
    private var defaultColor = Color.BLACK
    /**
     * Negative until the first touch in the field, which keeps the marker hidden.
     */
    private var pickX = -1f
    private var pickY = -1f
    private var hueShader: Shader? = null
    private var shadeShader: Shader? = null

    fun setIndicatorCircleOnly(circleOnly: Boolean) {
        this.circleOnly = circleOnly
    }

    fun setListener(listener: ColorPickListener) {
        this.listener = listener
    }

    fun setPrevColor(color: Int) {
        prevColor = color
        invalidate()
    }

    fun setDefaultColor(color: Int) {
        defaultColor = color
        invalidate()
    }

    /**
     * The top five sixths of the view: a height of 600 gives 500, and the swatches take the last
     * 100.
     */
    private val fieldHeight get() = height * 5 / 6f

    /**
     * The colour at a point of the field.
     */
    private fun colorAt(x: Float, y: Float): Int {
        // Both coordinates are clamped, so a point past the field's edge maps to an edge colour.
        // Example: half the width gives hue 180; a quarter of the way down gives t 0.25, so
        // saturation 0.5 and value 1; three quarters down gives saturation 1 and value 0.5.
        val hue = (x / width).coerceIn(0f, 1f) * 360f
        val t = (y / fieldHeight).coerceIn(0f, 1f)
        return Color.HSVToColor(if (t < 0.5f) floatArrayOf(hue, t * 2, 1f) else floatArrayOf(hue, 1f, (1 - t) * 2))
    }

    /**
     * The field's gradients depend on the size only, so they are built here rather than per frame.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Seven evenly spaced stops at 0, 60 … 360 degrees, so the strip ends on the hue it began
        // with.
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f)) }
        hueShader = LinearGradient(0f, 0f, w.toFloat(), 0f, hues, null, Shader.TileMode.CLAMP)
        // The middle stop is transparent, so the hue strip shows through unchanged halfway down.
        shadeShader = LinearGradient(0f, 0f, 0f, fieldHeight, intArrayOf(Color.WHITE, Color.TRANSPARENT, Color.BLACK), null, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        paint.shader = hueShader
        canvas.drawRect(0f, 0f, w, fieldHeight, paint)
        paint.shader = shadeShader
        canvas.drawRect(0f, 0f, w, fieldHeight, paint)
        paint.shader = null
        paint.color = prevColor
        canvas.drawRect(0f, fieldHeight, w / 2, height.toFloat(), paint)
        paint.color = defaultColor
        canvas.drawRect(w / 2, fieldHeight, w, height.toFloat(), paint)
        if (pickX >= 0) {
            // The marker radius is a 24th of the height, and the cross arms reach twice that on
            // each side.
            val r = height / 24f
            canvas.drawCircle(pickX, pickY, r, indicatorPaint)
            if (!circleOnly) {
                canvas.drawLine(pickX - 2 * r, pickY, pickX + 2 * r, pickY, indicatorPaint)
                canvas.drawLine(pickX, pickY - 2 * r, pickX, pickY + 2 * r, indicatorPaint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only a press that starts in the swatch strip picks a swatch: the left half picks the
        // previous colour, the right half the default. Dragging into the strip afterwards does
        // nothing.
        if (event.action == MotionEvent.ACTION_DOWN && event.y >= fieldHeight) {
            if (event.x < width / 2f) listener?.onPrevColorPicked() else listener?.onColorChanged(defaultColor)
            return true
        }
        if (event.y < fieldHeight) {
            pickX = event.x
            pickY = event.y
            listener?.onColorChanged(colorAt(pickX, pickY))
            invalidate()
        }
        // Always true, so the view keeps receiving the rest of the gesture.
        return true
    }
}
