/*
 * Keeps user-placed stickers on an offscreen square bitmap and copies that bitmap to the screen in
 * onDraw. addSticker and setData both decode a drawable, then draw it rotated and scaled into a
 * square scratch bitmap. They trim that bitmap's transparent margin with trimTransparent, center
 * it on a point and paint it onto the offscreen canvas. stickers and data are parallel lists that
 * share indices, so each removal drops the same index from both and then clears and repaints every
 * remaining sticker in order. release recycles the offscreen bitmap and nulls the canvas, after
 * which the null-safe canvas calls draw nothing.
 */
package com.learn.draw.sub.painting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.View
import com.learn.draw.sub.a.ChartletAdapter
import com.learn.draw.sub.data.ChartletData
import com.learn.draw.sub.data.PosBitmap
import com.learn.draw.sub.widget.ChartletDataEnum
import com.learn.draw.sub.widget.ChartletEnum
import java.util.Random
import kotlin.math.sqrt

/**
 * shortSize sets both the width and the height of the offscreen bitmap.
 */
class ChartletView(context: Context, shortSize: Int) : View(context) {

    var destroyed = false

    /**
     * Placed sticker bitmaps with their top-left offsets in offscreen-bitmap pixels; entry i
     * always belongs with data[i].
     */
    private val stickers = arrayListOf<PosBitmap>()
    /**
     * Records that setData can replay; x and y are stored before viewScale is applied, and setData
     * multiplies them by viewScale.
     */
    val data = arrayListOf<ChartletData>()

    /**
     * Offscreen layer that holds every placed sticker; canvas draws into it, and release sets both
     * to null.
     */
    var bitmap: Bitmap? = null
    var canvas: Canvas? = null

    companion object {
        /**
         * Crops the bitmap to the bounds of its non-transparent pixels.
         */
        fun trimTransparent(bitmap: Bitmap): Bitmap {
            // The first pass scans columns left to right and each column top to bottom; the first
            // non-transparent pixel fixes leftX and seeds topY and bottomY.
            var topY = bitmap.height - 1
            var bottomY = 0
            var leftX = bitmap.width - 1
            var rightX = 0
            var isTop = true

            for (x in 0 until bitmap.width) {
                for (y in 0 until bitmap.height) {
                    val color = bitmap.getPixel(x, y)
                    val alpha = Color.alpha(color)
                    if (alpha != 0) {
                        topY = y
                        bottomY = y
                        leftX = x
                        rightX = 0
                        isTop = false
                        break
                    }
                }
                if (!isTop) {
                    break
                }
            }

            // The second pass scans columns from the right edge back to leftX + 1; the first
            // column with a visible pixel sets rightX and widens topY and bottomY to include that
            // pixel.
            for (x in bitmap.width - 1 downTo leftX + 1) {
                for (y in 0 until bitmap.height) {
                    val color = bitmap.getPixel(x, y)
                    val alpha = Color.alpha(color)
                    if (alpha != 0) {
                        rightX = x
                        topY = Math.min(y, topY)
                        bottomY = Math.max(y, bottomY)
                        break
                    }
                }
                if (rightX != 0) {
                    break
                }
            }

            // Rows above topY are scanned downward between the two edge columns; the labelled
            // break leaves both loops at the first hit, which is the highest visible row.
            topScan@ for (y in 0 until topY) {
                for (x in leftX + 1 until rightX) {
                    val color = bitmap.getPixel(x, y)
                    val alpha = Color.alpha(color)
                    if (alpha != 0) {
                        topY = y
                        break@topScan
                    }
                }
            }

            // Rows below bottomY are scanned upward, this time including both edge columns, so the
            // first hit is the lowest visible row.
            bottomScan@ for (y in bitmap.height - 1 downTo bottomY + 1) {
                for (x in leftX until rightX + 1) {

                    val color = bitmap.getPixel(x, y)
                    val alpha = Color.alpha(color)
                    if (alpha != 0) {
                        bottomY = y
                        break@bottomScan
                    }
                }
            }
            // Example: visible pixels spanning x 3..7 and y 2..5 give a 5x4 crop that starts at
            // (3, 2).
            return Bitmap.createBitmap(bitmap, leftX, topY, rightX - leftX + 1, bottomY - topY + 1)
        }
    }

    init {
        // ARGB_8888 keeps an alpha channel, so areas cleared with PorterDuff CLEAR stay
        // transparent over whatever lies beneath.
        bitmap = Bitmap.createBitmap(shortSize, shortSize, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmap)
    }

    /**
     * Draws the offscreen layer at the origin without scaling.
     */
    override fun onDraw(canvas: Canvas?) {
        if (bitmap != null && canvas != null) {
            canvas.drawBitmap(bitmap, 0f, 0f, null)
        }
    }

    /**
     * Appends to the stickers already placed. Records whose resIndex maps to no resource are
     * skipped and are not copied into data.
     */
    fun setData(data: ArrayList<ChartletData>, viewScale: Float) {

        for (i in 0 until data.size) {

            val resId = ChartletDataEnum.findResId(data[i].resIndex)
            if (resId != null) {
                val bitmap = BitmapFactory.decodeResource(resources, resId)
                val time = data[i].time
                var centerX = viewScale * data[i].x
                var centerY = viewScale * data[i].y
                // Seeding Random with the record's time gives the same scale and angle that
                // addSticker produced. The factor lies in [0.8, 2.0) times viewScale; for example,
                // nextFloat 0.5 gives (0.3 + 0.4) * 2 = 1.4.
                val scale = ((Random(time).nextFloat() * 0.6f + 0.4f) * 2f) * viewScale
                // Each side is the scaled diagonal, so the image fits at any angle; a 30x40 image
                // at scale 1.4 has diagonal 50, giving 70 px.
                val rotateBitmap = Bitmap.createBitmap((scale * sqrt((bitmap.width * bitmap.width + bitmap.height * bitmap.height).toDouble())).toInt(), (scale * sqrt((bitmap.width * bitmap.width + bitmap.height * bitmap.height).toDouble())).toInt(), Bitmap.Config.ARGB_8888)
                val canvas = Canvas(rotateBitmap)
                canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                canvas.save()
                // A fresh Random with the same seed is used, so the angle comes from the first
                // draw of the same sequence. It falls in -60..59 degrees.
                val angle = (Random(time).nextInt(120) - 60).toFloat()
                canvas.rotate(angle, rotateBitmap.width / 2f, rotateBitmap.height / 2f)
                canvas.scale(scale, scale, rotateBitmap.width / 2f, rotateBitmap.height / 2f)
                val matrix = Matrix()
                // The matrix centers the unscaled image in the scratch bitmap; the rotation and
                // scale pivot on that center, so the result stays centered.
                matrix.setTranslate((rotateBitmap.width - bitmap.width) / 2f, (rotateBitmap.height - bitmap.height) / 2f)
                val paint = Paint()
                paint.isAntiAlias = true
                canvas.drawBitmap(bitmap, matrix, paint)
                canvas.restore()
                val dstBitmap = trimTransparent(rotateBitmap)

                // Shifting by half the trimmed size puts the sticker's center on the saved point;
                // the halves use integer division.
                centerX -= dstBitmap.width / 2
                centerY -= dstBitmap.height / 2

                val stickerBitmap = PosBitmap(centerX, centerY, dstBitmap, false)

                stickers.add(stickerBitmap)
                // Added only after the sticker itself, so both lists keep the same length.
                this.data.add(data[i])
                this.canvas?.let {
                    it.drawBitmap(stickerBitmap.bitmap, stickerBitmap.x, stickerBitmap.y, null)
                }
            }
        }
        invalidate()
    }


    /**
     * Walks from the most recently added sticker down, so the topmost sticker under the touch is
     * removed. Touch coordinates are scaled into offscreen pixels first. At most one sticker goes
     * per call, and the method returns false if none is hit.
     */
    fun removeStickerAt(event: MotionEvent, viewScale: Float): Boolean {
        for (i in stickers.size - 1 downTo 0) {
            if (stickers[i].hitTest(viewScale * event.x, viewScale * event.y)) {
                stickers.removeAt(i)
                data.removeAt(i)
                // One sticker cannot be erased from the shared layer alone, so the layer is
                // cleared and the survivors are repainted in their original order to keep their
                // overlap.
                canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                for (j in 0 until stickers.size) {
                    val stickerBitmap = stickers[j]
                    canvas?.let {
                        it.drawBitmap(stickerBitmap.bitmap, stickerBitmap.x, stickerBitmap.y, null)
                    }
                }

                invalidate()
                return true
            }
        }
        return false
    }

    /**
     * 移除最后贴纸
     */
    fun undoLast() {
        // Does nothing when no sticker exists; otherwise it removes the same last index from both
        // lists and repaints the rest.
        if (stickers.isEmpty()) return
        val lastIndex = stickers.size - 1
        stickers.removeAt(lastIndex)
        data.removeAt(lastIndex)
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        for (j in 0 until stickers.size) {
            val stickerBitmap = stickers[j]
            canvas?.let {
                it.drawBitmap(stickerBitmap.bitmap, stickerBitmap.x, stickerBitmap.y, null)
            }
        }
        invalidate()
    }

    fun addSticker(event: MotionEvent, viewScale: Float): Boolean {

        // Caps the view at 40 stickers; the call returns false and changes nothing at the cap.
        if (data.size >= 40) {
            return false
        }
        // Images come from the category at ChartletAdapter.selectedPosition. An unseeded Random
        // picks one of them, while time seeds the scale and angle and is saved so setData can
        // rebuild the same sticker.
        val resArray = ChartletEnum.values()[ChartletAdapter.selectedPosition].data

        val time = System.currentTimeMillis()
        val index = Random().nextInt(resArray.size)

        val bitmap = BitmapFactory.decodeResource(resources, resArray[index].resId)

        val scale = ((Random(time).nextFloat() * 0.6f + 0.4f) * 2f) * viewScale
        val rotateBitmap = Bitmap.createBitmap((scale * sqrt((bitmap.width * bitmap.width + bitmap.height * bitmap.height).toDouble())).toInt(),
                (scale * sqrt((bitmap.width * bitmap.width + bitmap.height * bitmap.height).toDouble())).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(rotateBitmap)
        canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.save()
        val angle = (Random(time).nextInt(120) - 60).toFloat()
        canvas.rotate(angle, rotateBitmap.width / 2f, rotateBitmap.height / 2f)
        canvas.scale(scale, scale, rotateBitmap.width / 2f, rotateBitmap.height / 2f)
        val matrix = Matrix()
        matrix.setTranslate((rotateBitmap.width - bitmap.width) / 2f, (rotateBitmap.height - bitmap.height) / 2f)
        val paint = Paint()
        paint.isAntiAlias = true
        canvas.drawBitmap(bitmap, matrix, paint)
        canvas.restore()
        val dstBitmap = trimTransparent(rotateBitmap)

        // Position in offscreen pixels is the touch point times viewScale, minus half the trimmed
        // size.
        val stickerBitmap = PosBitmap(viewScale * event.x - dstBitmap.width / 2, viewScale * event.y - dstBitmap.height / 2, dstBitmap, false)
        stickers.add(stickerBitmap)

        // Stores the unscaled touch point and the image's indexNum; setData later resolves
        // indexNum through ChartletDataEnum.
        data.add(ChartletData(event.x, event.y, resArray[index].indexNum, time))

        this.canvas?.let {
            it.drawBitmap(stickerBitmap.bitmap, stickerBitmap.x, stickerBitmap.y, null)
        }
        invalidate()
        return true
    }

    fun release() {
        // Recycles only a bitmap not yet recycled, so calling release twice does not recycle it
        // again.
        bitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
            }
        }
        bitmap = null
        canvas = null
        destroyed = true
    }
}
