/*
 * Draws a color option tile: the whole view is filled with a solid color or a five-stop vertical
 * gradient, with an optional centered overlay. type chooses the overlay: a recolored drawable for
 * TYPE_SELECTED, a centered stroked square for TYPE_BORDER, and nothing otherwise. setColor picks
 * a white or black overlay color from the fill's brightness so the overlay contrasts with it; the
 * gradient always gets white.
 */
package com.learn.draw.sub.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Shader
import android.support.annotation.ColorInt
import android.view.View

import com.learn.draw.sub.R

class ColorItemView : View {
    private val paint: Paint = Paint()
    private var color: Int = Color.BLACK
    private var colorful: Boolean = false

    /**
     * 绘制选择框
     */
    private var selectedBitmap: Bitmap? = null
    /**
     * Side of the TYPE_BORDER square, 12dp in pixels, outlined with the paint's 2dp stroke.
     */
    private var borderSize = 0
    /**
     * Assigning type does not trigger a redraw; the change shows only after the next invalidate.
     */
    var type = TYPE_NONE//颜色项的类型 none selected border

    companion object {
        val TYPE_NONE = 0
        val TYPE_SELECTED = 1
        val TYPE_BORDER = 2
    }

    constructor(context: Context) : super(context) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = resources.getDimensionPixelSize(R.dimen.dimen_2dp).toFloat()
        paint.isAntiAlias = true
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        borderSize = resources.getDimensionPixelSize(R.dimen.dimen_12dp)
    }

    override fun onDraw(canvas: Canvas?) {
        // 绘制背景色
        if (colorful) {
            val colors = intArrayOf(0xfff30678.toInt(), 0xffff6345.toInt(), 0xffffd201.toInt(), 0xff78e700.toInt(), 0xff319de3.toInt())
            val gradient = LinearGradient(0f, 0f, 0f, height.toFloat(), colors, floatArrayOf(0f, .25f, .5f, .75f, 1f), Shader.TileMode.REPEAT)
            // A separate Paint keeps the shared stroke paint's style and color intact.
            val paint = Paint()
            paint.shader = gradient
            canvas?.drawPaint(paint)
        } else {
            canvas?.drawColor(color)
        }

        // 绘制边框/选择框
        if (type == TYPE_SELECTED) {
            if (selectedBitmap == null) {
                val decoded = BitmapFactory.decodeResource(resources, R.drawable.color_selected)
                // Copied into a new ARGB_8888 bitmap because a Canvas can only draw into a mutable
                // bitmap; this happens once and is cached.
                selectedBitmap = Bitmap.createBitmap(decoded.width, decoded.height, Bitmap.Config.ARGB_8888)
                Canvas(selectedBitmap!!).drawBitmap(decoded, 0f, 0f, null)
            }
            // SRC_IN keeps the drawable's alpha shape and replaces its pixels with the overlay
            // color; it runs on every draw, so the mark follows the latest setColor.
            Canvas(selectedBitmap!!).drawColor(paint.color, PorterDuff.Mode.SRC_IN)
            if (canvas != null) {
                val selectedLeft = (canvas.width - selectedBitmap!!.width) / 2f
                val selectedTop = (canvas.height - selectedBitmap!!.height) / 2f
                canvas.drawBitmap(selectedBitmap as Bitmap, selectedLeft, selectedTop, null)
            }
        } else if (type == TYPE_BORDER) {
            val borderRect = Rect((width - borderSize) / 2, (height - borderSize) / 2,
                    (width + borderSize) / 2, (height + borderSize) / 2)
            canvas?.drawRect(borderRect, paint)
        }
    }

    fun setColor(@ColorInt color: Int) {
        colorful = false
        // Weighted brightness using 30, 59 and 11 percent of red, green and blue, with +50
        // rounding the division; pure red (255,0,0) gives 77 and gets a white overlay, while white
        // gives 255 and gets black.
        val brightness = (Color.red(color) * 30 + Color.green(color) * 59 + Color.blue(color) * 11 + 50) / 100

        paint.color = if (brightness < 224) Color.WHITE else Color.BLACK
        this.color = color
        postInvalidate()
    }

    fun setColorful() {
        colorful = true
        paint.color = Color.WHITE
        postInvalidate()
    }
}
