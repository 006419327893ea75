/*
 * Stamps a glowing line along the stroke: every drawScaledAt call paints a small white core disc,
 * and a throttled subset of calls also adds a translucent radial halo in the brush colour, placed
 * behind existing pixels. A frame counter kept across calls decides which calls get the halo. This
 * class does not override getMinDistance, so the spacing between points comes from the base class.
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

class GlowLineBrush(context: Context) : Brush<Action>(context) {
    private var glowPaint: Paint? = null
    private val glowRadius: Float = context.resources.getDimension(R.dimen.dimen_10dp) // 调整光晕半径
    private val coreRadius: Float = context.resources.getDimension(R.dimen.dimen_1dp) * 1.2f // 线条宽度

    private var strokePaint: Paint? = null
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
            // With destination-over, the halo is composed under what is already drawn, so it never
            // hides earlier cores. The gradient shader set later supplies the halo's colours
            // instead of red.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER) // 叠加模式
        }
    }

    override fun setColor(color: Int) {
        action.color = color
        strokePaint?.color = color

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
        // The counter cycles 0,1,2,3,4,5 and then returns to 0. With the test frameCounter * scale
        // <= 1, a scale of 1 gets the halo on two calls in six, and a scale of 2 gets it on one.
        frameCounter = if (frameCounter <= 4) frameCounter +1 else 0
        updateBounds(x, y, glowRadius * scale)
    }


    override fun drawDot(canvas: Canvas) {
        val x = getPoint(0).x
        val y = getPoint(0).y

        // Alpha is forced to 0x66 with color's RGB; flat to 20% of the radius, transparent at the
        // edge.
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
        // Three identical passes are drawn; under DST_OVER each one adds alpha where the result is
        // still translucent, which thickens the dot's halo.
        repeat(3) {
            canvas.drawCircle(x, y, glowRadius, glowPaint!!)
        }


        // 绘制核心
        canvas.drawCircle(x, y, coreRadius, paint)
        // The bounds use the unscaled halo radius, matching the circles drawn above.
        updateBounds(x, y, glowRadius)
    }


    override fun isPressureSensitive(): Boolean {
        return true
    }

    override fun isDotEnabled(): Boolean {
        return false
    }

}
