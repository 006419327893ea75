/*
 * Draws a movable color ring with a soft drop shadow and positions it by translation so its center
 * lands on a given point. The constructor renders the shadowed white ring once into a bitmap, and
 * that bitmap also fixes the view's measured size. Each draw copies the bitmap and paints a
 * narrower ring in the current color over it.
 */
package com.learn.draw.sub.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.annotation.ColorInt
import android.view.View

import com.learn.draw.sub.R

/**
 * 指示器view
 */
class IndicatorView : View {
    private lateinit var shadowBitmap: Bitmap
    private var color: Int = 0
    private var radius: Float = 0f
    private lateinit var ringPaint: Paint

    constructor(context: Context) : super(context) {
        // 生成阴影图像
        val size = resources.getDimensionPixelSize(R.dimen.dimen_64dp)
        // The 11 px margin on each side matches the shadow blur radius set below, so the blur
        // fits; 64dp at 128 px gives a 278 px bitmap.
        val shadowSize = (size + 11) * 2
        shadowBitmap = Bitmap.createBitmap(shadowSize, shadowSize, Bitmap.Config.ARGB_8888)

        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        setLayerType(View.LAYER_TYPE_SOFTWARE, shadowPaint)
        shadowPaint.setShadowLayer(11f, 0f, 2f, Color.argb(40, 0, 0, 0))
        shadowPaint.color = Color.WHITE
        shadowPaint.style = Paint.Style.STROKE
        shadowPaint.strokeWidth = resources.getDimensionPixelSize(R.dimen.dimen_20dp).toFloat()

        val shadowCanvas = Canvas(this.shadowBitmap)
        // The radius is pulled in by half the stroke, so the ring's outer edge sits exactly size
        // pixels from the center.
        radius = size - shadowPaint.strokeWidth / 2f
        val centerF = shadowSize / 2f
        shadowCanvas.drawCircle(centerF, centerF, radius, shadowPaint)
        setLayerType(View.LAYER_TYPE_HARDWARE, shadowPaint)

        ringPaint = Paint()
        ringPaint.isAntiAlias = true
        ringPaint.style = Paint.Style.STROKE
        // A 16dp colored ring over the 20dp white ring leaves a 2dp white rim on each side.
        ringPaint.strokeWidth = shadowPaint.strokeWidth - resources.getDimensionPixelSize(R.dimen.dimen_4dp)
        color = Color.WHITE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(shadowBitmap.width, shadowBitmap.height)
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.drawBitmap(shadowBitmap, 0f, 0f, null)
        ringPaint.color = color
        canvas?.drawCircle(width / 2f, height / 2f, radius, ringPaint)
    }

    fun moveIndicator(@ColorInt color: Int, x: Float, y: Float) {
        this.color = color
        // Translation offsets from the layout position, so x and y are relative to it, and the
        // view must already be measured for the centering to be right.
        translationX = x - width / 2f
        translationY = y - height / 2f
        invalidate()
    }
}
