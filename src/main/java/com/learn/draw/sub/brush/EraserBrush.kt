/*
 * Erases by painting soft-edged circles in the canvas background colour. Optionally, the circles
 * are textured with a bitmap of guide lines so that erased areas show those lines again. setScale
 * must run before drawing, because the radius and spacing depend on it. buildPattern prepares the
 * pattern shader, and each stamp combines that shader with a radial fade from full colour to
 * transparent.
 */
package com.learn.draw.sub.brush

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ComposeShader
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Shader
import com.learn.draw.sub.R
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.export.SvgPathParser

class EraserBrush(context: Context) : Brush<Action>(context) {

    /**
     * Holds the scale last passed to setScale; getRadius divides by it.
     */
    private var viewScale: Float = 0f
    /**
     * Holds a third of the radius, recomputed in setScale and used as the stamp spacing, so that
     * neighbouring circles overlap heavily.
     */
    private var feather: Float = 0f
    private var brushColor: Int = 0
    private var fadeColor: Int = 0
    private var patternShader: BitmapShader? = null

    override fun createAction(): Action {
        return Action(javaClass.name)
    }

    override fun initPaint() {
        paint = Paint()
        paint.isAntiAlias = true
        paint.isDither = true
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.FILL
        val attrs = context.obtainStyledAttributes(null, intArrayOf(R.attr.canvasBg))
        brushColor = attrs.getColor(0, 0)
        attrs.recycle()
        // Masking with 0xffffff keeps the RGB and sets alpha to 0, so the gradient fades to the
        // same hue rather than to transparent black.
        fadeColor = brushColor and 0xffffff
    }

    override fun getRadius(): Float {
        // This divides by viewScale, which stays 0 until setScale runs.
        return context.resources.getDimension(R.dimen.dimen_16dp) / viewScale * pointScale
    }

    public override fun setScale(scale: Float) {
        super.setScale(scale)
        viewScale = scale
        // viewScale must be stored before this line because getRadius reads it. For example, with
        // a 48 px dimen, viewScale 1 and pointScale 1, the radius is 48 and feather is 16.
        feather = getRadius() / 3
    }

    @SuppressLint("ResourceType")
    fun buildPattern(paths: List<SvgPathParser.PathGroup>?, page: Int?, width: Int, height: Int) {
        if (paths == null) {
            return
        }

        // The pattern is a width×height bitmap filled with canvasBg and stroked with guide paths
        // in preLineColor. The paths come from groups 0 through page, and a null page draws only
        // group 0.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val attrs = context.obtainStyledAttributes(null, intArrayOf(R.attr.canvasBg, R.attr.preLineColor))
        canvas.drawColor(attrs.getColor(0, 0))

        val svgPaint = Paint().apply {
            color = attrs.getColor(1, 0)
            strokeWidth = context.resources.getDimensionPixelSize(R.dimen.svg_lines_width).toFloat()
            isAntiAlias = true
            strokeJoin = Paint.Join.ROUND
            style = Paint.Style.STROKE
        }
        attrs.recycle()

        for (i in 0..(page ?: 0)) {
            val pathGroup = paths[i]
            val count = pathGroup.pathCount
            for (j in 0 until count) {
                canvas.drawPath(pathGroup.getSvgPath(j).path, svgPaint)
            }
        }

        // CLAMP extends the edge pixels beyond the bitmap instead of tiling it.
        patternShader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = patternShader
    }

    fun applyColor() {
        paint.color = brushColor
    }

    fun setBrushColor(color: Int) {
        brushColor = color
        fadeColor = brushColor and 0xffffff
        paint.color = brushColor
    }

    public override fun drawScaledAt(canvas: Canvas, x: Float, y: Float, scale: Float) {

        val gradient = RadialGradient(
            x, y, getRadius(),
            intArrayOf(brushColor, fadeColor),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )

        if (patternShader != null) {
            // DST_IN keeps the pattern only as far as the gradient is opaque, so the revealed
            // lines fade out towards the rim of the circle.
            paint.shader = ComposeShader(patternShader!!, gradient, PorterDuff.Mode.DST_IN)
        } else {
            paint.shader = gradient
        }

        canvas.drawCircle(x, y, getRadius(), paint)

        updateBounds(x, y, getRadius())
    }

    public override fun drawDot(canvas: Canvas) {
        val x = getPoint(0).x
        val y = getPoint(0).y

        // Unlike drawScaledAt, this uses only the gradient, with evenly spaced stops, and leaves
        // out any pattern shader.
        val gradient = RadialGradient(
            x, y, getRadius(),
            intArrayOf(brushColor, fadeColor),
            null,
            Shader.TileMode.CLAMP
        )
        paint.shader = gradient
        canvas.drawCircle(x, y, getRadius(), paint)

        updateBounds(x, y, getRadius())
    }

    override fun getSpacing(): Float {
        return feather * pointScale
    }

    override fun isDotEnabled(): Boolean {
        return false
    }

    override fun setColor(color: Int) {
        // Do nothing for eraser
    }
}
