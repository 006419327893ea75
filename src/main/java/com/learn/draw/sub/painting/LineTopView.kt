/*
 * Keeps a transparent square overlay bitmap that other code draws into through the public canvas,
 * and copies it onto the view on every draw. Setting updateWithoutStop makes onDraw request
 * another draw each time, giving continuous redraws until it is set back to false. release
 * recycles the bitmap and nulls both fields.
 */
package com.learn.draw.sub.painting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.view.View
import com.learn.draw.sub.AppSettings

/**
 * Overlay whose square bitmap side is AppSettings.instance.canvasSize.
 */
class LineTopView(context: Context) : View(context) {

    var destroyed: Boolean = false

    var updateWithoutStop = false
        set(value) {

            field = value
            if (value) {
                invalidate()
            }
        }

    var bitmap: Bitmap? = null
    var canvas: Canvas? = null


    init {
        val size = AppSettings.instance.canvasSize
        bitmap = Bitmap.createBitmap(
            size, size, Bitmap.Config.ARGB_8888
        )
        canvas = Canvas(bitmap!!)
        canvas?.drawFilter = PaintFlagsDrawFilter(
            0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        )
    }

    override fun onDraw(c: Canvas?) {
        // The view canvas gets the same anti-alias and bitmap-filter flags as the offscreen
        // canvas, and they are applied again on every draw.
        c?.drawFilter = PaintFlagsDrawFilter(
            0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        )
        if (c != null && bitmap != null) {
            c.drawBitmap(bitmap!!, 0f, 0f, null)
        }
        if (updateWithoutStop) {
            invalidate()
        }
    }

    fun clearCanvas() {
        // Clears every overlay pixel to transparent and calls invalidate, which Android requires
        // to run on the UI thread.
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        invalidate()
    }

    fun release() {
        if (bitmap != null && !bitmap!!.isRecycled) {
            bitmap!!.recycle()
        }
        bitmap = null
        canvas = null
        destroyed = true
    }


}
