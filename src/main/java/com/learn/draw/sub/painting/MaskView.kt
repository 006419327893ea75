/*
 * Covers the canvas with a mask bitmap that hides everything except one controlled area.
 * setCtrlArea rebuilds the mask from the background colour and the coloring bitmap, cuts out the
 * controlled region and shows the view. hide only makes the view invisible and forgets the region,
 * leaving the mask pixels as they are.
 */
package com.learn.draw.sub.painting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import com.learn.draw.sub.R
import com.learn.draw.sub.data.PosBitmap

class MaskView(context: Context, size: Int) : View(context) {
    var destroyed: Boolean = false
    var bitmap: Bitmap? = null
    val paint = Paint()
    var canvas: Canvas? = null
    val bgColor: Int
    var ctrlBitmap: PosBitmap? = null

    init {
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmap!!)
        val arr = context.obtainStyledAttributes(null, intArrayOf(R.attr.canvasBg))
        bgColor = arr.getColor(0, 0)
        arr.recycle()
        // DST_OUT removes destination pixels in proportion to the source alpha, so drawing a
        // bitmap with this paint erases the mask wherever that bitmap is opaque.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }

    override fun onDraw(c: Canvas?) {
        if (c != null && bitmap != null) {
            c.drawBitmap(bitmap!!, 0f, 0f, null)
        }
    }

    fun setCtrlArea(coloringBitmap: Bitmap, ctrlBitmap: PosBitmap) {
        this.ctrlBitmap = ctrlBitmap
        // Filling with bgColor first means transparent parts of the coloring bitmap show the
        // background colour rather than whatever lies beneath the view.
        canvas?.drawColor(bgColor)
        canvas?.drawBitmap(
            coloringBitmap, 0f, 0f, null
        )
        // Cut the controlled area out of the mask
        canvas?.drawBitmap(
            ctrlBitmap.bitmap, ctrlBitmap.x, ctrlBitmap.y, paint
        )
        visibility = VISIBLE
    }

    fun release() {
        if (bitmap != null && !bitmap!!.isRecycled) {
            bitmap!!.recycle()
        }
        bitmap = null
        canvas = null
        destroyed = true
    }

    fun hide() {
        ctrlBitmap = null
        visibility = INVISIBLE
    }
}
