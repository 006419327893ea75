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

class PathSmoothBrush2(context: Context) : Brush<Action>(context) {

    private val lineWidth: Float = context.resources.getDimensionPixelSize(R.dimen.dimen_1dp).toFloat()

    override fun createAction(): Action {
        return Action(javaClass.name)
    }


    override fun initPaint() {
        super.initPaint()
        paint.style = Paint.Style.STROKE
    }


    override fun draw(canvas: Canvas?) {
        // Everything is cleared and the full stroke redrawn on each call.
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // Quality 2 gives segmentSize 2, so only the immediate left and right neighbours are mixed
        // in.
        val smoothedPoints = smoothPoints(points, 2, 0f, false)
        if (smoothedPoints.size == 0) {
            return
        }
        val pointListSize = smoothedPoints.size
        // A lone point is drawn as a circle because a single-point path draws nothing.
        if (pointListSize <= 1) {
            canvas?.drawCircle(smoothedPoints[0].x, smoothedPoints[0].y, lineWidth, paint)
            return
        }
        val path = Path()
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
        // Quality 1 hands back the same list without copying.
        if (smoothQuality == 1) {
            return pointList
        }

        val count = pointList.size
        // Capped at count so offsets stay below count and wrapped indexes stay in range. Empty
        // input returns an empty list.
        val segmentSize = MathUtils.clampInt(smoothQuality, 0, count)

        val clampedGoodFactor = MathUtils.clampFloat(smoothFactor, 0f, 1f)

        val weightFactors = FloatArray(segmentSize)
        for (i in 1 until segmentSize) {
            // Weight for offset i comes from remapping i over 0..segmentSize onto 1..factor. Slot
            // 0 is never used.
            weightFactors[i] = MathUtils.remap(i.toFloat(), 0f, segmentSize.toFloat(), 1f, clampedGoodFactor)
        }

        val copyPointList = ArrayList<Point>()
        (pointList).forEach {
            // Work on copies; each output point starts as itself with weight 1.
            copyPointList.add(it.copy())
        }

        for (i in 0 until count) {
            var weightSum = 1f
            for (j in 1 until segmentSize) {
                val newPoint = Point()
                var preWrapCheck = i - j
                var postWrapCheck = i + j
                // Neighbours outside the list are skipped unless wrapAround is set, so endpoints
                // get fewer contributions.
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
            // Divide by the total weight of the contributions added to get a weighted average.
            copyPointList[i].scl(1 / weightSum)
        }
        return copyPointList
    }

}
