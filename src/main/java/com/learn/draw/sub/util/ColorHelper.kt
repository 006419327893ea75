/*
 * Recolors bitmaps while keeping their transparency, and hands out random palette colors that
 * avoid recent picks. The first pickColor call reads the palette from a color array resource and
 * sizes the history, and both stay in object state for later calls.
 */
package com.learn.draw.sub.util

import android.content.Context
import android.graphics.Bitmap
import com.learn.draw.sub.R
import java.util.Random

object ColorHelper {
    private var recentColors: IntArray? = null
    private var paletteColors: IntArray? = null

    // Replaces the RGB of every pixel with the given color, keeping each pixel's alpha.
    @JvmStatic
    private fun tintPixels(
        bitmap: Bitmap,
        color: Int,
        pixels: IntArray
    ): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val pixelSize = width * height
        val colorMask = 0xffffff
        val notColorMask = colorMask.inv()
        for (i in 0 until pixelSize) {
            // Keeps the alpha byte and swaps the low 24 bits, so 0x80123456 tinted with 0xFFFF0000
            // becomes 0x80FF0000.
            pixels[i] = pixels[i] and notColorMask or (colorMask and color)
        }
        // An immutable input is recycled after copying, so callers must use only the returned
        // bitmap.
        return if (bitmap.isMutable) {
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            bitmap
        } else {
            val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            result.setPixels(pixels, 0, width, 0, 0, width, height)
            bitmap.recycle()
            result
        }
    }

    fun tint(
        bitmap: Bitmap,
        color: Int
    ): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        return tintPixels(bitmap, color, pixels)
    }

    // Picks a random palette color that is not among the recently picked ones.
    fun pickColor(context: Context): Int {
        if (paletteColors == null) {
            val ta = context.resources.obtainTypedArray(R.array.randomColor)
            val result = IntArray(ta.length())
            paletteColors = result
            for (i in 0 until ta.length()) {
                result[i] = ta.getColor(i, 0)
            }
            recentColors = IntArray(result.size / 2)
            ta.recycle()
        }
        val palette = paletteColors!!
        val recent = recentColors!!
        val random = Random()
        // Chooses which color absent from the history to take; with six palette colors and three
        // remembered, index is 0 to 2.
        var index = random.nextInt(palette.size - recent.size)
        for (i in palette.indices) {
            for (j in recent.indices) {
                if (recent[j] == palette[i]) {
                    break
                }
                // Reaching the last history slot without a match means palette[i] is not recent;
                // index counts down to the chosen one.
                if (j == recent.size - 1) {
                    if (index == 0) {
                        // Shifts the history left, appends the pick, and returns it forced fully
                        // opaque.
                        System.arraycopy(recent, 1, recent, 0, 2)
                        recent[2] = palette[i]
                        return palette[i] or -0x1000000
                    }
                    index--
                }
            }
        }
        return palette[0]
    }
}
