/*
 * Draws a short ripple on a transparent square overlay bitmap, clipped to one target region.
 * startRipple clears the overlay and builds a RippleAnimator, which starts itself on construction.
 * On each frame the animator renders an SVG resource scaled around the touch point, masks it with
 * the target bitmap, clears everything outside the target rectangle and posts an invalidate so
 * onDraw copies the bitmap to the screen. The view and its animator share the bitmap and canvas,
 * and after release those fields are null, so drawing calls through the nullable canvas do
 * nothing. A natural end or finishRipple reports the target and action to the listener, while
 * cancelRipple wipes the overlay instead.
 */
package com.learn.draw.sub.painting

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.view.View
import com.caverock.androidsvg.SVG
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.data.PosBitmap
import kotlin.math.max
import kotlin.math.sqrt

class ColoringTopView(context: Context, size: Int) : View(context) {

    private var destroyed: Boolean = false

    /**
     * While true, onDraw invalidates again after every draw, so the view redraws on each frame;
     * setting it to true also schedules the first redraw.
     */
    var updateWithoutStop = false
        set(value) {
            field = value
            if (value) {
                invalidate()
            }
        }

    var bitmap: Bitmap? = null
    var canvas: Canvas? = null

    private var ripple: RippleAnimator? = null

    init {
        // The overlay is a size by size ARGB bitmap that starts fully transparent, and the draw
        // filter turns on anti-aliasing and bitmap filtering for everything drawn through this
        // canvas.
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmap!!)
        canvas?.drawFilter = PaintFlagsDrawFilter(
                0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    }

    override fun onDraw(canvas: Canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap!!, 0f, 0f, null)
        }
        if (updateWithoutStop) {
            invalidate()
        }
    }

    fun clearCanvas() {
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        invalidate()
    }

    /**
     * Recycles the bitmap at most once, then drops the canvas and ripple references, so repeated
     * calls find null fields and do nothing more.
     */
    fun release() {
        if (bitmap != null && !bitmap!!.isRecycled) {
            bitmap!!.recycle()
        }
        bitmap = null
        canvas = null
        ripple = null
        destroyed = true
    }

    fun cancelRipple() {
        if (ripple?.isRunning == true) {
            ripple?.cancel()
        }
    }

    /**
     * Ends a running ripple early but, unlike cancelRipple, still lets the listener run, because
     * finish sets its flag before cancelling.
     */
    fun finishRipple() {
        if (ripple?.isRunning == true) {
            ripple?.finish()
        }
    }

    fun startRipple(
            x: Float, y: Float, posBitmap: PosBitmap, action: Action, listener: RippleEndListener
    ) {
        // Clears leftovers from an earlier ripple; the new animator begins drawing from its own
        // constructor.
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        ripple = RippleAnimator(x, y, posBitmap, action, listener)
    }

    interface RippleEndListener {
        fun onRippleEnd(posBitmap: PosBitmap, action: Action)
    }

    /**
     * Animator that acts as its own update and lifecycle listener and draws into the outer view's
     * bitmap through the outer canvas field.
     */
    inner class RippleAnimator(
            private val centerX: Float,
            private val centerY: Float,
            private val posBitmap: PosBitmap,
            private val action: Action,
            private val listener: RippleEndListener
    ) :
            ValueAnimator(),
            Animator.AnimatorListener,
            ValueAnimator.AnimatorUpdateListener {

        private val maxRadius: Float
        private val svgWidth: Float
        private val svgHeight: Float
        private val svg: SVG
        private val paint: Paint
        private val rectLeft: Rect
        private val rectRight: Rect
        private val rectTop: Rect
        private val rectBottom: Rect

        private var cancelRequested: Boolean = false
        private var finishRequested: Boolean = false

        init {
            val maxRadiusW =
                    max(
                            centerX - posBitmap.x,
                            posBitmap.x + posBitmap.bitmap.width - centerX
                    )
            val maxRadiusH =
                    max(
                            centerY - posBitmap.y,
                            posBitmap.y + posBitmap.bitmap.height - centerY
                    )
            // maxRadius is three times the distance from the touch point to the farthest corner of
            // the target rectangle. For a target at (100, 50) sized 200 by 100 and a touch at
            // (150, 80): maxRadiusW = max(50, 150) = 150, maxRadiusH = max(30, 70) = 70, the
            // distance is sqrt(27400) ≈ 165.5, so maxRadius ≈ 496.6.
            maxRadius = sqrt(
                    (maxRadiusW * maxRadiusW + maxRadiusH * maxRadiusH).toDouble()
            ).toFloat() * 3
            svg = SVG.getFromResource(resources, R.raw.ripple)
            paint = Paint()
            paint.style = Paint.Style.FILL
            paint.color = Color.BLACK
            // The view box size lets each frame scale the SVG so that its drawn width equals the
            // animated fraction of maxRadius.
            svgWidth = svg.documentViewBox.width()
            svgHeight = svg.documentViewBox.height()
            // Regions around the target bitmap that are cleared after each frame
            rectLeft =
                    Rect(0, 0, posBitmap.x.toInt(), posBitmap.y.toInt() + posBitmap.bitmap.height)
            // Together with rectLeft, rectRight and rectBottom this tiles the whole overlay except
            // the target rectangle. If the overlay bitmap is already null, the far edges fall back
            // to AppSettings.instance.canvasSize.
            rectTop =
                    Rect(
                            posBitmap.x.toInt(),
                            0,
                            bitmap?.width ?: AppSettings.instance.canvasSize,
                            posBitmap.y.toInt()
                    )
            rectRight =
                    Rect(
                            posBitmap.x.toInt() + posBitmap.bitmap.width,
                            posBitmap.y.toInt(),
                            bitmap?.width ?: AppSettings.instance.canvasSize,
                            bitmap?.height ?: AppSettings.instance.canvasSize
                    )
            rectBottom =
                    Rect(
                            0,
                            posBitmap.y.toInt() + posBitmap.bitmap.height,
                            posBitmap.x.toInt() + posBitmap.bitmap.width,
                            bitmap?.height ?: AppSettings.instance.canvasSize
                    )

            // The ripple grows from 0.2 to 1 times maxRadius over 200 ms, and because start() runs
            // here, constructing the object is enough to begin drawing.
            setFloatValues(0.2f, 1f)
            addUpdateListener(this)
            addListener(this)
            duration = 200
            start()
        }

        override fun onAnimationUpdate(animator: ValueAnimator?) {
            val value = animator?.animatedValue as Float

            // The scale maps the view box width to value * maxRadius pixels, so with maxRadius
            // 496.6 and value 0.5 the ripple is about 248 pixels wide. The translate then centres
            // the scaled box on the touch point.
            val scale = value * maxRadius / svgWidth
            canvas?.save()
            canvas?.translate(centerX - svgWidth * scale / 2, centerY - svgHeight * scale / 2)
            canvas?.scale(scale, scale)
            if (canvas != null) {
                svg.renderToCanvas(canvas)
            }
            canvas?.restore()

            // Keep the ripple only where the target bitmap is opaque
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            // SRC_IN only affects pixels under the target bitmap. There, the colour comes from the
            // target bitmap and the alpha is multiplied by the ripple's alpha. Ripple pixels
            // outside the target rectangle are left untouched here and are removed by the CLEAR
            // rectangles below.
            canvas?.drawBitmap(posBitmap.bitmap, posBitmap.x, posBitmap.y, paint)

            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            canvas?.drawRect(rectLeft, paint)
            canvas?.drawRect(rectRight, paint)
            canvas?.drawRect(rectTop, paint)
            canvas?.drawRect(rectBottom, paint)

            // postInvalidate schedules the redraw without needing to run on the UI thread.
            postInvalidate()
        }

        /**
         * Sets a flag so that onAnimationEnd, which ValueAnimator also calls after a cancel, can
         * tell a cancel from a natural end.
         */
        override fun cancel() {
            cancelRequested = true
            super.cancel()
        }

        fun finish() {
            finishRequested = true
            cancel()
        }

        override fun onAnimationStart(animator: Animator?) {
        }

        /**
         * A plain cancel wipes the overlay and skips the listener. A natural end or finish leaves
         * the last frame in place and reports the target and action.
         */
        override fun onAnimationEnd(animator: Animator?) {
            if (cancelRequested && !finishRequested) {
                canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                postInvalidate()
            } else {
                listener.onRippleEnd(posBitmap, action)
            }
        }

        override fun onAnimationCancel(animator: Animator?) {
        }

        override fun onAnimationRepeat(animator: Animator?) {
        }
    }
}
