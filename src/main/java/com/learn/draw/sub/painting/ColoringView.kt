/*
 * Holds the coloring canvas as a square ARGB bitmap that is filled from an image file and drawn
 * unscaled at the view's top-left corner. setData replaces the content and release frees the
 * bitmap. After release both nullable fields are null, so later drawing calls do nothing.
 */
package com.learn.draw.sub.painting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.Rect
import android.view.View

class ColoringView(context: Context, size: Int) : View(context) {
    var destroyed: Boolean = false
    var bitmap: Bitmap? = null
    var canvas: Canvas? = null

    init {
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmap!!)
    }

    fun setData(path: String) {
        // Decodes the file and stretches it to cover the whole bitmap. If decoding returns null,
        // the existing content stays. The fallback of 1 is used only when bitmap is null.
        val b = BitmapFactory.decodeFile(path)
        if (b != null) {
            canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            canvas?.drawFilter = PaintFlagsDrawFilter(
                0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
            )
            canvas?.drawBitmap(
                b, Rect(0, 0, b.width, b.height),
                Rect(0, 0, bitmap?.width ?: 1, bitmap?.height ?: 1), null
            )
            postInvalidate()
        }
    }

    override fun onDraw(c: Canvas?) {
        if (c != null && bitmap != null) {
            c.drawBitmap(bitmap!!, 0f, 0f, null)
        }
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
