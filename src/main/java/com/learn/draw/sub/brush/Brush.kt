/*
 * Turns a sequence of input points into a smoothed, stamped stroke and tracks the area it has
 * touched. addPoint filters and scales each point. It keeps the raw point in the action and the
 * scaled one in points, and it updates the running midpoints and the velocity-based width. draw
 * then either stamps a dot for a short finished stroke or stamps the newest quadratic segment
 * between the last two midpoints. Subclasses change each stamp through drawScaledAt, getRadius,
 * getSpacing and the other open hooks. updateBounds only widens left, top, right and bottom, while
 * drawDot sets them outright to the dot's box.
 */
package com.learn.draw.sub.brush

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.data.Point

abstract class Brush<out T : Action>(protected val context: Context) {

    val action: T

    protected var paint: Paint
    val points: ArrayList<Point>

    protected open fun getRadius(): Float = action.radius.toFloat()

    protected open fun getSpacing(): Float = 1f

    val color: Int
        get() = action.color

    open fun setColor(color: Int) {
        action.color = color
        paint.color = color
    }

    protected open fun getMinDistance(): Float = 1f

    var bottom: Float = 0f
    var right: Float = 0f
    var top: Float = 0f
    var left: Float = 0f
    protected open fun isPressureSensitive(): Boolean = false

    protected open fun isDotEnabled(): Boolean = true

    protected val isFinished: Boolean
        get() = finished

    val pointCount: Int
        get() = points.size

    abstract fun createAction(): T

    private val SMOOTHING_FACTOR = 0.5f
    private var prevMid: Point? = null

    private var midPoint: Point? = null

    private val lastDrawn: Point

    private var initialVelocity: Float = 0f
    private var currentWidth: Float = 0f
    private var startWidth: Float = 0f

    private var finished = false

    /**
     * Every incoming point is scaled by this factor before it is stored in points, while
     * action.points keeps the unscaled point.
     */
    var pointScale = 1f
    private var anchor: Point? = null

    init {
        // Bounds start inverted so the first drawn point sets them
        left = Float.MAX_VALUE
        top = left
        right = -Float.MAX_VALUE
        bottom = right
        // createAction() and initPaint() run during this init block, before subclass properties are
        // initialised, so overrides must not read subclass state.
        this.action = createAction()
        lastDrawn = Point()
        paint = Paint()
        points = ArrayList()
        initPaint()
    }

    protected open fun initPaint() {
        paint = Paint()
        paint.isAntiAlias = true
        paint.isDither = true
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.FILL
    }

    /**
     * Returns true only when the point is stored. A null point, a point that scales to (0,0), or
     * one closer than minDistance to the last stored point is rejected. The raw point goes to
     * action.points and the scaled copy to points.
     */
    open fun addPoint(point: Point?): Boolean {
        if (point == null) {
            return false
        }

        var added = false
        var curPoint = point.copy(pointScale)
        if (curPoint.x == 0f && curPoint.y == 0f) {
            curPoint = point.copy(pointScale)
            if (curPoint.x == 0f && curPoint.y == 0f) {
                return false
            }
        }

        // On the first point both midpoints are that point, and startWidth is widthFromVelocity(0)
        // = 5 / 5 = 1.
        if (points.size == 0) {
            midPoint = curPoint
            prevMid = midPoint

            lastDrawn.x = curPoint.x
            lastDrawn.y = curPoint.y

            startWidth = widthFromVelocity(0f)
            // initialVelocity is fixed here and blended into every later width, so the first point
            // keeps influencing the whole stroke.
            initialVelocity = curPoint.velocityFrom(null)

            added = true
        } else {
            val previous = points[points.size - 1]

            val distance = distanceBetween(previous.x, previous.y, curPoint.x, curPoint.y)
            // A rejected point is added to neither list, so action.points and points stay the same
            // length.
            if (distance < getMinDistance()) {
                return false
            }

            prevMid = midPoint
            midPoint = midpoint(getPointFromEnd(0), curPoint)

            val velocity = curPoint.velocityFrom(previous)
            // Example: velocity 4 with initialVelocity 0 blends to 2, so thickness is 3 and the
            // width is 0.6; velocity 8 blends to 4, and the thickness of 1 is clamped to 2, giving
            // 0.4.
            currentWidth = widthFromVelocity(
                SMOOTHING_FACTOR * velocity +
                        (1 - SMOOTHING_FACTOR) * initialVelocity)

            added = true
        }

        action.points.add(point)
        points.add(curPoint)
        return added
    }

    open fun finish() {
        // draw returns early for a finished stroke of four or more points, so after this call only
        // shorter strokes draw anything, and only as a dot.
        finished = true

        prevMid = midPoint
        midPoint = getPointFromEnd(0)
    }

    open fun draw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }

        // Cases: 0–1 points draw nothing; 2–3 finished points draw a dot if enabled; 2 unfinished
        // points draw nothing; 3 or more unfinished points draw a curve segment; 4 or more
        // finished points draw nothing.
        if (pointCount < 2) {
            return
        }
        if (pointCount < 4 && isFinished) {
            if (isDotEnabled()) {
                drawDot(canvas)
            }
        } else if (pointCount == 2) {
            return
        } else if (isFinished) {
            return
        } else {
            drawCurve(canvas)
        }
    }

    open fun drawDot(canvas: Canvas) {
        canvas.drawCircle(getPoint(0).x, getPoint(0).y, getRadius(), paint)
        left = getPoint(0).x - getRadius()
        right = getPoint(0).x + getRadius()
        top = getPoint(0).y - getRadius()
        bottom = getPoint(0).y + getRadius()
    }

    // Stamps a quadratic curve from the previous midpoint through the second-to-last point to the current midpoint
    private fun drawCurve(canvas: Canvas) {
        val prevMid = prevMid
        val mid1x = prevMid?.x ?: 0f
        val mid1y = prevMid?.y ?: 0f
        val midPoint = midPoint
        val mid2x = midPoint?.x ?: 0f
        val mid2y = midPoint?.y ?: 0f

        // This gives about ten samples per pixel of midpoint distance; for example, a distance of
        // 20 gives a step of 0.005. If the midpoints coincide, the division by zero yields
        // Infinity and the loop runs only once, at i = 0.
        val step = 0.1f / distanceBetween(mid1x, mid1y, mid2x, mid2y)
        val width = currentWidth
        val widthDelta = width - startWidth

        var i = 0f
        var scale = 1f
        while (i < 1f) {
            // These two levels of lerp evaluate the quadratic Bézier at i, with the second-to-last
            // point as the control point.
            val x1 = lerp(mid1x, getPointFromEnd(1).x, i)
            val y1 = lerp(mid1y, getPointFromEnd(1).y, i)
            val x2 = lerp(getPointFromEnd(1).x, mid2x, i)
            val y2 = lerp(getPointFromEnd(1).y, mid2y, i)
            val x3 = lerp(x1, x2, i)
            val y3 = lerp(y1, y2, i)
            // lastDrawn persists across calls, so spacing stays even across segment joins and not
            // only within one segment.
            if (distanceBetween(x3, y3, lastDrawn.x, lastDrawn.y) >= getSpacing()) {
                if (isPressureSensitive()) {
                    // The width ramps linearly from startWidth to the current width along the
                    // segment; without pressure sensitivity the scale stays 1.
                    scale = widthDelta * i + startWidth
                }
                drawScaledAt(canvas, x3, y3, scale)
                lastDrawn.x = x3
                lastDrawn.y = y3
            }
            i += step
        }

        // The next segment starts from this width, so widths chain smoothly between segments.
        startWidth = width
    }

    open fun drawScaledAt(canvas: Canvas, x: Float, y: Float, scale: Float) {
        // The bounds are padded to 1.5 times the drawn radius, so anti-aliased edges stay inside
        // the reported area.
        val halfSize = getRadius() * scale * 1.5f
        updateBounds(x, y, halfSize)
        canvas.drawCircle(x, y, getRadius() * scale, paint)
    }

    fun drawAt(canvas: Canvas, x: Float, y: Float) {
        val halfSize = 1.5f * getRadius()
        updateBounds(x, y, halfSize)
        canvas.drawCircle(x, y, getRadius(), paint)
    }

    protected fun updateBounds(x: Float, y: Float, halfSize: Float) {
        anchor?.x = x
        anchor?.y = y
        // Bounds only ever grow. halfSize is measured from the stamp centre.
        left = if (left < x - halfSize) left else x - halfSize
        right = if (right > x + halfSize) right else x + halfSize
        top = if (top < y - halfSize) top else y - halfSize
        bottom = if (bottom > y + halfSize) bottom else y + halfSize
    }

    fun getPoint(index: Int): Point {
        return points[index]
    }

    protected fun getPointFromEnd(index: Int): Point {
        return points[points.size - 1 - index]
    }

    protected fun midpoint(start: Point, end: Point): Point {
        return Point((start.x + end.x) / 2.0f, (start.y + end.y) / 2.0f)
    }

    protected fun distanceBetween(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        return magnitude(x1 - x2, y1 - y2)
    }

    private fun magnitude(x: Float, y: Float): Float {
        return Math.sqrt((x * x + y * y).toDouble()).toFloat()
    }

    protected fun lerp(a: Float, b: Float, alpha: Float): Float {
        return a + alpha * (b - a)
    }

    // Faster strokes give thinner lines, clamped to a minimum
    private fun widthFromVelocity(velocity: Float): Float {
        // Example: velocity 1 gives thickness 4 and a width of 0.8; any velocity of 3 or more is
        // clamped to 2, giving 0.4.
        val maxWidth = 5.0f
        val minWidth = 2.0f
        val thickness = maxWidth - velocity
        return (if (thickness < minWidth) minWidth else thickness) / maxWidth
    }

    open fun setScale(scale: Float) {
        // This is only recorded on the action and does not change pointScale.
        action.scale = scale
    }

    fun setLineBrush(lineBrush: Boolean) {
        action.isLineBrush = lineBrush
    }
}
