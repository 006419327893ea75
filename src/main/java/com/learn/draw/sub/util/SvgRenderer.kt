/*
 * Decodes a string with StringCrypto, parses the result as SVG and renders it into a new ARGB
 * bitmap of the requested size, fitted and centered. Rendering goes through SvgCanvas, so every
 * path gets round caps, round joins and anti-aliasing.
 */
package com.learn.draw.sub.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import com.caverock.androidsvg.PreserveAspectRatio
import com.caverock.androidsvg.SVG

object SvgRenderer {
    fun renderSvg(svgStr: String, width: Int, height: Int): Bitmap {
        val svg = SVG.getFromString(StringCrypto.decode(svgStr))
        // UNSCALED stops the library from fitting the document itself; the translate and scale
        // below do the fitting.
        svg.setDocumentPreserveAspectRatio(PreserveAspectRatio.UNSCALED)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Both parameters receive the same bitmap: the base Canvas draws into it and the property
        // exposes it.
        val canvas = SvgCanvas(bitmap, bitmap)
        canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        val svgWidth = width
        val svgHeight = height
        val svgBounds = svg.documentViewBox

        // Calculate scaling
        val scale = Math.min(svgWidth / (svgBounds.width() + 5f), svgHeight / (svgBounds.height() + 5f))
        // Adding 5 units to each viewBox side leaves a margin. Example: for a 100x100 target and a
        // 45x20 viewBox, scale = min(100/50, 100/25) = 2, xOffset = (100 - 90) / 2 = 5 and yOffset
        // = (100 - 40) / 2 = 30.
        val xOffset = (svgWidth - svgBounds.width() * scale) / 2f
        val yOffset = (svgHeight - svgBounds.height() * scale) / 2f
        // Translating before scaling keeps the offsets in bitmap pixels, while the SVG's own
        // coordinates are scaled.
        canvas.translate(xOffset, yOffset)
        canvas.scale(scale, scale)
        svg.renderToCanvas(canvas)
        return bitmap
    }

    // Draws every path with round caps and joins and anti-aliasing
    class SvgCanvas(val bitmap: Bitmap, bitmap1: Bitmap) : Canvas(bitmap1) {
        /**
         * Changes the Paint object passed in before drawing, so these settings remain on that
         * Paint afterwards.
         */
        override fun drawPath(path: Path, paint: Paint) {
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            paint.isAntiAlias = true
            super.drawPath(path, paint)
        }

    }

}
