package com.learn.draw.sub.brush

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import com.learn.draw.sub.R
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.util.ShapeRecognizer

class GestureLineBrush(context: Context) : Brush<Action>(context) {

    /**
     * Holds one dp in pixels. It serves as the radius, as half the shape's stroke width and as the
     * bounds padding.
     */
    private val lineWidth: Float = context.resources.getDimensionPixelSize(R.dimen.dimen_1dp).toFloat()

    override fun createAction(): Action {
        return Action(javaClass.name)
    }

    override fun getRadius(): Float {
        return lineWidth
    }

    override fun getSpacing(): Float {
        return 1f
    }

    override fun isDotEnabled(): Boolean {
        return false
    }

    /**
     * While a stroke is in progress it draws like the base brush. Once the stroke is finished,
     * ShapeRecognizer tries to match its points. On a match, the canvas is cleared and the shape
     * is stroked, rotated about its center. With no match, the freehand stroke stays and the
     * action records LineBrush as its brush.
     */
    public override fun draw(canvas: Canvas?) {
        if (!isFinished) {
            super.draw(canvas)
        } else if (pointCount > 0) {
            val gesturePath = ShapeRecognizer.recognize(points)
            if (gesturePath == null) {
                super.draw(canvas)
                action.brushName = LineBrush::class.java.name
            } else {
                // Clearing wipes everything on this canvas, including the freehand stroke, so only
                // the recognized shape remains.
                canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                drawGesturePath(gesturePath, canvas)
                // The bounds come from the shape, not from the touched points, padded by lineWidth
                // to cover half the stroke width.
                left = gesturePath.bounds.left - lineWidth
                right = gesturePath.bounds.right + lineWidth
                top = gesturePath.bounds.top - lineWidth
                bottom = gesturePath.bounds.bottom + lineWidth
            }
        }
    }

    fun drawGesturePath(gesturePath: ShapeRecognizer.Shape, canvas: Canvas?) {
        val p = Paint()
        p.color = action.color
        p.style = Paint.Style.STROKE
        // At twice lineWidth, the stroke extends lineWidth on each side of the path, which matches
        // the bounds padding.
        p.strokeWidth = lineWidth * 2
        p.isAntiAlias = true
        p.strokeJoin = Paint.Join.ROUND
        p.strokeCap = Paint.Cap.ROUND

        canvas?.save()
        canvas?.rotate(
            gesturePath.rotation,
            gesturePath.center.x,
            gesturePath.center.y
        )
        canvas?.drawPath(gesturePath.path, p)
        canvas?.restore()
    }
}
