/*
 * Stamps a glowing stroke: each drawScaledAt call paints a small white core disc and, on some
 * calls only, a translucent radial halo in the brush colour that is laid behind existing pixels. A
 * counter kept across calls throttles the halo. Both radii follow the per-point scale, and
 * setScale divides the minimum point spacing by that scale.
 */
package com.learn.draw.sub.brush

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader
import com.learn.draw.sub.R
import com.learn.draw.sub.data.Action

class GlowLine2Brush(context: Context) : Brush<Action>(context) {
    private var glowPaint: Paint? = null
    private val glowRadius: Float = context.resources.getDimension(R.dimen.dimen_10dp) // 调整光晕半径
    private val coreRadius: Float = context.resources.getDimension(R.dimen.dimen_1dp) * 1.2f // 线条宽度

    private var strokePaint: Paint? = null
    /**
     * This is 20 until setScale runs, then 20 divided by the scale: scale 2 gives 10 and scale 0.5
     * gives 40.
     */
    private var minPointDistance = 20f //基础间距
    private var frameCounter = 0

    override fun createAction(): Action {
        return Action(javaClass.name)
    }

    override fun initPaint() {
        super.initPaint()
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE

        strokePaint = Paint().apply {
            isAntiAlias = true
            strokeJoin = Paint.Join.ROUND // 圆角连接
            isDither = true
        }

        // 初始化光晕画笔
        glowPaint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.RED
            // DST_OVER keeps existing pixels on top, so the halo shows only where the canvas is
            // not yet opaque. The gradient shader set later supplies the colours instead of this
            // red.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER) // 叠加模式
        }
    }

    override fun setColor(color: Int) {
        action.color = color
        strokePaint?.color = color

    }

    override fun setScale(scale: Float) {
        super.setScale(scale)
        minPointDistance = 20f / scale
    }

    override fun drawScaledAt(
        canvas: Canvas,
        x: Float,
        y: Float,
        scale: Float
    ) {

        // 绘制光晕（外层半透明）
        if (frameCounter * scale <= 1) {
            // 不要太频繁draw
            glowPaint?.shader = RadialGradient(
                x,
                y,
                glowRadius * scale,
                intArrayOf(
                    color and 0xFFFFFF or 0x22000000, // 0x22 模糊
                    color and 0xFFFFFF or 0x22000000, // 0x22 模糊
                    color and 0xFFFFFF or 0x00000000, // 完全透明
                ),
                floatArrayOf(0f, 0.2f, 1f),
                Shader.TileMode.CLAMP
            )
            canvas.drawCircle(x, y, glowRadius * scale, glowPaint!!)
        }

        // 绘制清晰的实线（内层）
        canvas.drawCircle(x, y, coreRadius * scale, paint)
        // The counter runs 0 to 5 and then wraps to 0. With the halo test frameCounter * scale <=
        // 1, scale 1 paints the halo when the counter is 0 or 1, which is two calls in six. Scale
        // 2 paints it only at 0, and scale 0.5 paints it at 0, 1 and 2.
        frameCounter = if (frameCounter <= 4) frameCounter +1 else 0
        // The bounds grow by the halo radius, the widest circle this stamp may paint.
        updateBounds(x, y, glowRadius * scale)
    }


    override fun drawDot(canvas: Canvas) {
        val x = getPoint(0).x
        val y = getPoint(0).y

        // Alpha is replaced with 0x66 while color's RGB is kept. The colour is constant to 20% of
        // the radius, then fades to transparent at the edge.
        glowPaint!!.shader = RadialGradient(
            x, y, glowRadius,
            intArrayOf(
                color and 0xFFFFFF or 0x66000000,
                color and 0xFFFFFF or 0x66000000,
                color and 0xFFFFFF or 0x00000000  // 透明边缘
            ),
            floatArrayOf(0f, 0.2f, 1f),
            Shader.TileMode.CLAMP
        )
        // Under DST_OVER each pass adds the 0x66 gradient beneath the result so far, so three
        // passes build a denser halo than one.
        repeat(3) {
            canvas.drawCircle(x, y, glowRadius, glowPaint!!)
        }


        // 绘制核心
        canvas.drawCircle(x, y, coreRadius, paint)
        updateBounds(x, y, glowRadius)
    }

    override fun getMinDistance(): Float {
        return minPointDistance
    }


    override fun isPressureSensitive(): Boolean {
        return true
    }

    override fun isDotEnabled(): Boolean {
        return false
    }

}
