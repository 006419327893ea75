/*
 * Stamps a bitmap from a drawable resource along the stroke in place of the base brush's circles.
 * The init block here runs after the base Brush init, decodes the subclass's drawable and records
 * its size. drawScaledAt then maps the whole image into a square centred on each stamp point and
 * widens the bounds. getDrawableId is called from this init block, before any subclass property is
 * initialised, so overrides must not read subclass state.
 */
package com.learn.draw.sub.brush

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.learn.draw.sub.R
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.util.ColorHelper

abstract class BitmapBrush<out T : Action>(context: Context) : Brush<T>(context) {
    val oneDp: Float
    var bitmap: Bitmap
        private set
    val bounds: Rect

    private val bitmapPaint = Paint()
    val halfWidth: Int
    val destRect: RectF
    abstract fun getDrawableId(): Int
    override fun getSpacing(): Float = pointScale * 2

    override fun isDotEnabled(): Boolean = false

    override fun setColor(color: Int) {
        super.setColor(color)
        // Tinting starts from the bitmap currently held, and the result replaces it for every
        // later stamp.
        bitmap = ColorHelper.tint(bitmap, color)
    }

    open fun getBrushSize(): Float = 0.75f * pointScale

    init {
        bitmap = BitmapFactory.decodeResource(context.resources, getDrawableId())
        bounds = Rect(0, 0, bitmap.width, bitmap.height)
        destRect = RectF()
        halfWidth = bitmap.width / 2
        oneDp = context.resources.getDimension(R.dimen.dimen_1dp)
        bitmapPaint.isFilterBitmap = true
        bitmapPaint.isAntiAlias = true
    }

    override fun drawScaledAt(canvas: Canvas, x: Float, y: Float, scale: Float) {
        // For an 80px-wide bitmap, halfWidth is 40; with pointScale 1 and scale 1 this gives 40 ×
        // 0.75 = 30, so a 60×60 square.
        val brushHalfWidth = halfWidth * getBrushSize() * scale
        destRect.set(x - brushHalfWidth, y - brushHalfWidth, x + brushHalfWidth,
                y + brushHalfWidth)
        canvas.drawBitmap(bitmap, bounds, destRect, bitmapPaint)
        updateBounds(x, y, brushHalfWidth)
    }

    override fun drawDot(canvas: Canvas) {
        // drawAt draws a plain circle of getRadius with paint, not the bitmap, and because
        // isDotEnabled is false the base draw never reaches this method.
        val point = points[0]
        drawAt(canvas, point.x, point.y)
    }
}
