/*
 * Bitmap pencil brush that draws each stamp as the brush_pencil image, rotated by a random
 * whole-degree angle from 0 to 359 about the point.
 */
package com.learn.draw.sub.brush

import android.content.Context
import android.graphics.Canvas
import com.learn.draw.sub.R
import com.learn.draw.sub.data.Action
import java.util.Random

class PencilBrush(context: Context) : BitmapBrush<Action>(context) {


    override fun createAction(): Action {
        return Action(javaClass.name)
    }

    override fun drawScaledAt(canvas: Canvas, x: Float, y: Float, scale: Float) {
        // This is half the side of the square stamp. For example, a halfWidth field of 50, a brush
        // size of 0.3 and a scale of 2 give 30.
        val halfWidth = this.halfWidth * getBrushSize() * scale
        val minInterval = oneDp.toInt().let {
            if (it <= 0) 1 else it
        }
        // save and restore confine the random rotation to this one bitmap draw, so later stamps
        // start unrotated.
        canvas.save()
        val rotation = Random().nextInt(360).toFloat()
        canvas.rotate(rotation, x, y)
        destRect.set(x - halfWidth, y - halfWidth, x + halfWidth, y + halfWidth)
        canvas.drawBitmap(bitmap, bounds, destRect, null)
        canvas.restore()

        // The bounds are padded by oneDp in whole pixels, never less than 1.
        updateBounds(x, y, halfWidth + minInterval)
    }
    override fun getBrushSize(): Float = 0.3f * pointScale
    override fun getSpacing(): Float = oneDp * pointScale//间隙

    override fun getDrawableId(): Int {
        return R.drawable.brush_pencil
    }
}
