/*
 * Paints a flat colour and, optionally, a tiled bitmap pattern over the whole view; setData stores
 * both and redraws.
 */
package com.learn.draw.sub.widget

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import java.io.File

/**
 * A banner's background: the subject's colour, with its pattern (one of the banner_shader images
 * copied to filesDir at first start) tiled over it when it names one.
 */
class BannerBgView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val patternPaint = Paint()
    private var color = 0

    fun setData(color: Int, style: String?) {
        this.color = color
        // A null style, or a file that is missing or cannot be decoded, leaves the shader null, so
        // only the colour is drawn.
        val bitmap = style?.let { BitmapFactory.decodeFile(File(File(context.filesDir, "banner_shader"), it).absolutePath) }
        patternPaint.shader = bitmap?.let { BitmapShader(it, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT) }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(color)
        if (patternPaint.shader != null) {
            // drawPaint covers the whole canvas, tiling from the view's top-left corner.
            canvas.drawPaint(patternPaint)
        }
    }
}
