/*
 * Shows the picture's line art in one of two ways. It can hold a bitmap loaded from a file, or SVG
 * path content rendered into its own square bitmap. It can also draw SVG path groups straight onto
 * the view. Groups arrive through setSvgPath or the DataListener callbacks, and lastLayerIndex
 * limits how many of them onDraw draws. onDataLoaded and onDataCleared also switch the view
 * between a software and a hardware layer. onDraw draws the groups first and then the bitmap on
 * top of them.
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
import android.view.View
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.DataListener
import com.learn.draw.sub.export.SvgPathParser
import com.learn.draw.sub.export.SvgPathParser.PathGroup
import java.util.ArrayList

class LineView(context: Context) : View(context), DataListener {

    var destroyed: Boolean = false
    private var svgPaths: List<PathGroup>? = null
    private var lastLayerIndex: Int = 0
    private val paint = Paint()
    var bitmap: Bitmap? = null
    var canvas: Canvas? = null

    init {
        val size = AppSettings.instance.canvasSize
        bitmap = Bitmap.createBitmap(
                size, size,
                Bitmap.Config.ARGB_8888
        )
        canvas = Canvas(bitmap!!)
        // The stroke paint for path groups takes its colour from the theme attribute preLineColor,
        // falling back to 0 when the attribute is not set. Its width comes from a dimension
        // resource.
        val arr = context.obtainStyledAttributes(null, intArrayOf(R.attr.preLineColor))
        paint.color = arr.getColor(0, 0)
        arr.recycle()
        paint.strokeWidth = resources.getDimensionPixelSize(R.dimen.svg_lines_width).toFloat()
        paint.isAntiAlias = true
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.STROKE
    }

    fun setData(path: String) {
        // Copies the decoded file unscaled into the top-left corner. A failed decode leaves the
        // current content.
        val b = BitmapFactory.decodeFile(path)
        if (b != null) {
            canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            canvas?.drawBitmap(b, 0f, 0f, null)
            postInvalidate()
        }
    }

    fun setSvgData(content: String) {
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // SVG content uses the separate svgLineColor attribute and is rendered into the bitmap
        // rather than onto the view.
        val arr = context.obtainStyledAttributes(null, intArrayOf(R.attr.svgLineColor))
        SvgPathParser(context, content).drawPaths(arr.getColor(0, 0), canvas)
        arr.recycle()
        postInvalidate()
    }

    /**
     * Only group 0, or nothing for an empty list, is drawn until lastLayerIndex changes. This
     * method does not invalidate.
     */
    fun setSvgPath(list: ArrayList<PathGroup>?) {
        svgPaths = list
        lastLayerIndex = if (list?.isEmpty() == true) -1 else 0
    }

    override fun onDraw(c: Canvas?) {
        // Draw the path groups up to and including the last loaded one
        if (svgPaths != null) {
            // count is lastLayerIndex + 1, so -1 draws nothing and an index of 2 draws groups 0, 1
            // and 2.
            val count = lastLayerIndex + 1
            for (i in 0 until count) {
                val g = svgPaths!![i]
                for (j in 0 until g.pathCount) {
                    c?.drawPath(g.getSvgPath(j).path, paint)
                }
            }
        }
        c?.drawFilter = PaintFlagsDrawFilter(
                0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        )
        if (c != null && bitmap != null) {
            c.drawBitmap(bitmap!!, 0f, 0f, null)
        }
    }

    /**
     * Stores the groups and the last loaded index, switches to a software layer using this paint,
     * and posts a redraw.
     */
    override fun onDataLoaded(list: List<PathGroup>?, lastIndex: Int) {
        svgPaths = list
        setLayerType(LAYER_TYPE_SOFTWARE, paint)
        lastLayerIndex = lastIndex
        postInvalidate()
    }

    override fun onDataCleared() {
        // With the list gone, onDraw draws no groups whatever lastLayerIndex holds, and the view
        // returns to a hardware layer.
        svgPaths = null
        setLayerType(LAYER_TYPE_HARDWARE, paint)
        postInvalidate()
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
