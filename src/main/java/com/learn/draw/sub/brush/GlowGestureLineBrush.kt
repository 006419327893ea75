/*
 * Draws a glowing line. Each stamp is a soft coloured halo from a radial gradient with a solid
 * white core on top. During a stroke it stamps points like the base brush. When the stroke is
 * finished it tries ShapeRecognizer: on a match it clears the canvas and redraws the shape as a
 * glowing path, rotated about its center; otherwise it keeps the freehand stroke and relabels the
 * action as GlowLineBrush. The halo gradients use the base brush's color.
 */
package com.learn.draw.sub.brush

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PathMeasure
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader
import com.learn.draw.sub.R
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.util.ShapeRecognizer

class GlowGestureLineBrush(context: Context) : Brush<Action>(context) {

    /**
     * DST_OVER paints halos behind pixels already on the canvas, so a halo never covers cores
     * drawn earlier.
     */
    private var glowPaint: Paint? = null
    private var dotPaint: Paint? = null
    /**
     * Counts stamps in a cycle of six, so halos are drawn on only some stamps and overlapping
     * translucent halos do not pile up.
     */
    private var phase: Int = 0

    private val glowRadius: Float = context.resources.getDimension(R.dimen.dimen_10dp)
    private val coreRadius: Float = context.resources.getDimension(R.dimen.dimen_1dp) * 1.2f

    override fun createAction(): Action {
        return Action(javaClass.name)
    }

    override fun initPaint() {
        super.initPaint()
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE

        dotPaint = Paint().apply {
            isAntiAlias = true
            strokeJoin = Paint.Join.ROUND
            isDither = true
        }

        glowPaint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.RED
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
        }
    }

    override fun isPressureSensitive(): Boolean {
        return true
    }

    override fun isDotEnabled(): Boolean {
        return false
    }

    override fun setColor(color: Int) {
        action.color = color
        dotPaint?.color = color
    }

    override fun drawScaledAt(canvas: Canvas, x: Float, y: Float, scale: Float) {

        // A halo is drawn only when phase × scale ≤ 1. At scale 1 that means phases 0 and 1, which
        // is 2 stamps in 6. At scale 0.5 it means phases 0 to 2. Each halo holds alpha 0x22 out to
        // 20% of its radius, then fades to 0.
        if (phase * scale <= 1) {
            glowPaint?.shader = RadialGradient(
                x, y, glowRadius * scale,
                intArrayOf((color and 0xffffff or 0x22000000), (color and 0xffffff or 0x22000000), (color and 0xffffff)),
                floatArrayOf(0f, 0.2f, 1f),
                Shader.TileMode.CLAMP
            )
            canvas.drawCircle(x, y, glowRadius * scale, glowPaint!!)
        }

        canvas.drawCircle(x, y, coreRadius * scale, paint)

        // The phase runs 0, 1, 2, 3, 4, 5 and then resets, because only a phase above 4 goes back
        // to 0.
        phase = if (phase > 4) 0 else phase + 1

        // The bounds use the halo radius even on stamps that skip the halo.
        updateBounds(x, y, glowRadius * scale)
    }

    override fun drawDot(canvas: Canvas) {
        val x = getPoint(0).x
        val y = getPoint(0).y

        // A lone dot uses the stronger alpha 0x66, ignores scale and stacks three halo passes to
        // stand out.
        glowPaint?.shader = RadialGradient(
            x, y, glowRadius,
            intArrayOf(
                (color and 0xffffff or 0x66000000),
                (color and 0xffffff or 0x66000000),
                (color and 0xffffff)
            ),
            floatArrayOf(0f, 0.2f, 1f),
            Shader.TileMode.CLAMP
        )

        for (i in 0..2) {
            canvas.drawCircle(x, y, glowRadius, glowPaint!!)
        }
        canvas.drawCircle(x, y, coreRadius, paint)
        updateBounds(x, y, glowRadius)
    }

    public override fun draw(canvas: Canvas?) {
        if (!isFinished) {
            super.draw(canvas)
        } else if (pointCount > 0) {
            val gesturePath = ShapeRecognizer.recognize(points)
            if (gesturePath == null) {
                super.draw(canvas)
                action.brushName = GlowLineBrush::class.java.name
            } else {
                canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                drawGlowPath(gesturePath, canvas)
                left = gesturePath.bounds.left - glowRadius
                right = gesturePath.bounds.right + glowRadius
                top = gesturePath.bounds.top - glowRadius
                bottom = gesturePath.bounds.bottom + glowRadius
            }
        }
    }

    fun drawGlowPath(gesturePath: ShapeRecognizer.Shape, canvas: Canvas?) {
        canvas?.save()

        // With forceClosed false, the path is measured as drawn, without a closing segment.
        val pathMeasure = PathMeasure(gesturePath.path, false)
        val length = pathMeasure.length  // 连线总长度
        val pos = FloatArray(2)        // 坐标数组

        canvas?.rotate(gesturePath.rotation, gesturePath.center.x, gesturePath.center.y)

        var distance = 0f
        // Halos are placed every 4 px, plus one more at the exact end. For a length of 10 they
        // fall at 0, 4, 8 and 10, so a final stretch shorter than 4 px still gets a halo.
        while (distance < length) {
            // 获取当前位置坐标
            pathMeasure.getPosTan(distance, pos, null)
            glowPaint?.shader = RadialGradient(
                pos[0], pos[1], glowRadius,
                intArrayOf(
                    (color and 0xffffff or 0x22000000),
                    (color and 0xffffff or 0x22000000),
                    (color and 0xffffff)
                ),
                floatArrayOf(0f, 0.2f, 1f),
                Shader.TileMode.CLAMP
            )
            canvas?.drawCircle(pos[0], pos[1], glowRadius, glowPaint!!)

            distance += 4
        }

        pathMeasure.getPosTan(length, pos, null)
        glowPaint?.shader = RadialGradient(
            pos[0], pos[1], glowRadius,
            intArrayOf(
                (color and 0xffffff or 0x22000000),
                (color and 0xffffff or 0x22000000),
                (color and 0xffffff)
            ),
            floatArrayOf(0f, 0.2f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas?.drawCircle(pos[0], pos[1], glowRadius, glowPaint!!)

        // Cores go every 1 px after all halos are drawn, with a final core at the end point.
        // Because of DST_OVER, the halos stay behind the cores either way.
        distance = 0f
        while (distance < length) {
            pathMeasure.getPosTan(distance, pos, null)
            canvas?.drawCircle(pos[0], pos[1], coreRadius, paint)
            distance += 1
        }
        pathMeasure.getPosTan(length, pos, null)
        canvas?.drawCircle(pos[0], pos[1], coreRadius, paint)

        canvas?.restore()
    }
}
