/*
 * Bitmap drawn at an offset; hitTest maps a touch to bitmap-local pixels and counts a hit only on
 * a non-transparent pixel inside its bounds.
 */
package com.learn.draw.sub.data

import android.graphics.Bitmap
import android.graphics.Color

data class PosBitmap(val x: Float, val y: Float, val bitmap: Bitmap, val isEraser: Boolean) {
    fun hitTest(touchX: Float, touchY: Float): Boolean {
        val tx = (touchX - x).toInt()
        val ty = (touchY - y).toInt()
        val alpha =
            if (tx >= 0 && tx < bitmap.width && ty >= 0 && ty < bitmap.height) Color.alpha(bitmap.getPixel(tx, ty)) else 0
        return alpha != 0
    }
}
