/*
 * Draws a crayon stroke by stamping the labi drawable at each point. Each stamp is nudged and
 * rotated by amounts that depend only on the point's integer coordinates, so redrawing a stroke
 * gives the same result. Stamp size and spacing scale with pointScale from the base brush.
 */
package com.learn.draw.sub.brush

import android.content.Context
import android.graphics.Canvas
import com.learn.draw.sub.R
import com.learn.draw.sub.data.Action
import java.util.Random

class CrayonBrush(context: Context) : BitmapBrush<Action>(context) {

    override fun createAction(): Action {
        return Action(javaClass.name)
    }

    override fun getBrushSize(): Float {
        return pointScale * 0.3f
    }

    override fun getSpacing(): Float {
        return oneDp * pointScale
    }

    override fun getDrawableId(): Int {
        return R.drawable.labi
    }

    override fun drawScaledAt(canvas: Canvas, x: Float, y: Float, scale: Float) {
        val width = halfWidth * getBrushSize() * scale

        // Jitter offset seeded by the point's position
        val textureSize = (oneDp * 0.7f + 0.5f).toInt().let { if (it > 0) it else 1 }

        // Seeding from the position gives a point the same jitter and rotation each time it is
        // redrawn.
        val random = Random((x.toInt() shl 10).toLong())
        // The jitter on each axis lies in [-textureSize, textureSize - 1]. For example, with oneDp
        // = 3, textureSize is (2.1 + 0.5) truncated to 2, giving offsets from -2 to 1.
        val dx = x + random.nextInt(textureSize * 2) - textureSize
        val random2 = Random((y.toInt() shl 10).toLong())
        val dy = y + random2.nextInt(textureSize * 2) - textureSize

        canvas.save()
        // The angle is the second draw from the x-seeded generator, so points sharing an integer x
        // get the same rotation.
        canvas.rotate(random.nextInt(360).toFloat(), x, y)
        destRect.set(dx - width, dy - width, dx + width, dy + width)
        canvas.drawBitmap(bitmap, bounds, destRect, null)
        canvas.restore()

        // The bounds are padded by textureSize so a jittered stamp stays inside the dirty area.
        updateBounds(x, y, width + textureSize)
    }
}
