package com.learn.draw.sub.brush

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import com.learn.draw.sub.R
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.data.Point
import com.learn.draw.sub.util.MathUtils

class PathSmoothBrush(context: Context) : Brush<Action>(context) {

    private val lineWidth: Float = context.resources.getDimensionPixelSize(R.dimen.dimen_1dp).toFloat()

    private var lastPoint: Point? = null

    private var path:Path = Path()

    override fun createAction(): Action {
        return Action(javaClass.name)
    }


    override fun initPaint() {
        super.initPaint()
        paint.style = Paint.Style.STROKE
    }

    /**
     * Null points are rejected. Raw points are only collected here; smoothing happens in draw and
     * finish.
     */
    override fun addPoint(point: Point?): Boolean {
        point?:return false
        points.add(point)
        return true
    }

    override fun finish() {
        // The smoothed copy is appended to the action; points keeps the raw input.
        val smoothedPoints = smoothPoints(points, 5, 0f, false)
        action.points.addAll(smoothedPoints)
    }

    /**
     * A straight segment from the previous point; the first call only records the point.
     */
    fun drawSegment(canvas: Canvas?, point: Point){
        if(lastPoint != null){
            val prePoint = lastPoint!!
            paint.strokeWidth = lineWidth * 2
            path.reset()
            path.moveTo(prePoint.x, prePoint.y)
            path.lineTo(point.x, point.y)
            canvas?.drawPath(path, paint)
        }
        lastPoint = point
    }

    override fun draw(canvas: Canvas?) {
        // The whole stroke is cleared and redrawn on every call, so cost grows with the point
        // count.
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        val smoothedPoints = smoothPoints(points, 5, 0f, false)
        if (smoothedPoints.size == 0) {
            return
        }
        val pointListSize = smoothedPoints.size
        // A one-point path draws nothing, so a single point is drawn as a circle.
        if (pointListSize <= 1) {
            canvas?.drawCircle(smoothedPoints[0].x, smoothedPoints[0].y, lineWidth, paint)
            return
        }
        path.reset()
        path.moveTo(smoothedPoints[0].x, smoothedPoints[0].y)
        for (i in 1 until smoothedPoints.size) {
            path.lineTo(smoothedPoints[i].x, smoothedPoints[i].y)
        }

        paint.strokeWidth = lineWidth * 2
        canvas?.drawPath(path, paint)
        updateBounds(
            smoothedPoints.last().x,
            smoothedPoints.last().y,
            lineWidth * 1.5f
        )
    }

    /**
     * Returns a copy of the input PointList whose points have been smoothed.
     *
     * @param pointList the point list to be smoothed
     * @param smoothFactor a number between 0 and 1 that determines how much adjacent
     * points contributes to the end result
     * @param smoothQuality the number of adjacent points that are considered
     * when smoothing the current point
     * @param wrapAround a boolean indicating whether adjacent points can be attained by geometrically wrapping
     * around the point list
     * @return a new point list with smooth points
     */
    fun smoothPoints(
        pointList: ArrayList<Point>,
        smoothQuality: Int,
        smoothFactor: Float,
        wrapAround: Boolean
    ): ArrayList<Point > {
        // Quality 1 returns the input list itself, not a copy.
        if (smoothQuality == 1) {
            return pointList
        }

        val count = pointList.size
        // Clamping to count keeps every neighbour offset below count, so a wrapped index is always
        // in range. With zero or one point no neighbours are mixed in.
        val segmentSize = MathUtils.clampInt(smoothQuality, 0, count)

        val clampedGoodFactor = MathUtils.clampFloat(smoothFactor, 0f, 1f)

        val weightFactors = FloatArray(segmentSize)
        for (i in 1 until segmentSize) {
            // Offset i gets its weight from remapping i over 0..segmentSize onto 1..factor. Index
            // 0 is never read.
            weightFactors[i] = MathUtils.remap(i.toFloat(), 0f, segmentSize.toFloat(), 1f, clampedGoodFactor)
        }

        val copyPointList = ArrayList<Point>()
        (pointList).forEach {
            // Copies start each output point as itself with weight 1 and leave the input
            // untouched.
            copyPointList.add(it.copy())
        }

        for (i in 0 until count) {
            var weightSum = 1f
            for (j in 1 until segmentSize) {
                val newPoint = Point()
                var preWrapCheck = i - j
                var postWrapCheck = i + j
                // Without wrapAround, out-of-range neighbours are skipped, so endpoints average
                // over fewer points. For example, point 0 uses only right-hand neighbours.
                if (preWrapCheck < 0 && wrapAround) {
                    preWrapCheck += count
                }
                if (postWrapCheck >= count && wrapAround) {
                    postWrapCheck -= count
                }
                // 左边
                if (preWrapCheck >= 0) {
                        newPoint.add(pointList[preWrapCheck])
                        weightSum += weightFactors[j]
                }
                // 右边
                if (postWrapCheck < count) {
                        newPoint.add(pointList[postWrapCheck])
                        weightSum += weightFactors[j]
                    }
                copyPointList[i].add(newPoint.scl(weightFactors[j]))
            }
            // Dividing by the summed weights of the neighbours actually added turns the sum into a
            // weighted average.
            copyPointList[i].scl(1 / weightSum)
        }
        return copyPointList
    }

}
