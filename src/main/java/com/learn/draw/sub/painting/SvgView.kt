/*
 * Shows an SVG drawing as a step-by-step lesson. After loadSvg it draws the whole picture. Each
 * advance call moves to the next path group, zooms the parent PaintingView onto that group's
 * bounds and then starts the SvgAnimator hint. setPercent turns a progress value into a partly
 * drawn frame path and a pen position, which onDraw paints along with the group's finished paths.
 * ZoomInUpdateListener and ZoomOutUpdateListener move the parent, and the grandparent
 * ScaleChildFrameLayout shows the pen hint, so the view must sit in a PaintingView inside that
 * layout. DataListener objects hear when a step ends and when the last one is passed.
 */
package com.learn.draw.sub.painting

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.view.View

import com.learn.draw.sub.R
import com.learn.draw.sub.callback.DataListener
import com.learn.draw.sub.export.SvgPathParser
import com.learn.draw.sub.util.PreferenceHelper
import com.learn.draw.sub.widget.EmptyAnimatorListener
import com.learn.draw.sub.widget.SvgAnimator

import kotlin.math.sqrt

/**
 * The user drawing panel
 */

class SvgView(context: Context) : View(context) {

    /**
     * Null until loadSvg runs. onDraw and startZoomIn return early while it is null, and the other
     * readers fall back to null, zero or one.
     */
    var mHelper: SvgPathParser? = null
    fun getPaths(): List<SvgPathParser.PathGroup>? {
        return mHelper?.pathList
    }

    /**
     * The svg file will be loaded to process path information
     *
     * @param svgStr svg string
     */
    fun loadSvg(svgStr: String) {
        // Returns the view to whole-picture mode: onDraw paints every group until the next advance
        // call starts step 0.
        mHelper = SvgPathParser(context, svgStr)
        resetPaint = true
        pathIndex = 0
    }

    /**
     * Index of the path group being taught; advance raises it by one per call and setCurLinePos
     * sets it directly.
     */
    private var curStepPos = 0
    fun getCurStepPos(): Int {
        return this.curStepPos
    }

    /**
     * Number of paths in the current group that are already complete. updatePath sets it to the
     * index of the path holding the pen, and onDraw draws every path below that index in full.
     */
    private var pathIndex = 0
    private var framePath: Path? = null
    private var percent = 0f
    private var stopped = false
    private var valueAnimator: ValueAnimator? = null
    private var pathAnimator: SvgAnimator? = null
    /**
     * Step the user jumped to with setCurLinePos. advance leaves it alone, so it lags curStepPos
     * until resetActualPos copies curStepPos into it.
     */
    private var actualUserPlayPos = 0
    fun getActualUserPlayPos() = actualUserPlayPos
    private val mLinePaint: Paint = Paint()
    /**
     * True while the whole picture is shown instead of a single step; loadSvg sets it, and advance
     * or setCurLinePos clears it.
     */
    private var resetPaint = true
    private val listeners = HashSet<DataListener>()
    /**
     * Pen position written by PathMeasure.getPosTan in updatePath and read by onDraw to place the
     * hint.
     */
    internal var pos = FloatArray(2)
    private var tipLineEnabled: Boolean = false


    /**
     * Switch to the given position
     *
     * @param linePos svg path group index
     */
    fun setCurLinePos(linePos: Int) {
        // Jumps without a redraw or zoom: percent and framePath keep their last values, and
        // listeners get the group list with the new step.
        resetPaint = false
        pathIndex = 0
        curStepPos = linePos
        actualUserPlayPos = linePos
        listeners.forEach { it.onDataLoaded(mHelper?.pathList, curStepPos) }
    }

    fun resetActualPos() {
        actualUserPlayPos = curStepPos
    }

    /**
     * Ends a step. The progress is reset to zero, which hides the hint at the next draw, and
     * listeners get the finished step index.
     */
    private val animatorCallback = object : SvgAnimator.OnEndListener {
        override fun onEnd() {
            setPercent(0f)
            listeners.forEach { it.onDataLoaded(mHelper?.pathList, curStepPos) }
        }
    }

    init {
        // Line colour comes from the theme attribute svgLineColor and falls back to 0 when it is
        // absent; only index 0 of the requested array is read.
        val attrs = context.obtainStyledAttributes(null, intArrayOf(R.attr.svgLineColor, R.attr.svgPenResId))
        this.mLinePaint.color = attrs.getColor(0, 0)
        attrs.recycle()
        this.mLinePaint.strokeWidth = this.resources.getDimensionPixelSize(R.dimen.svg_lines_width).toFloat()
        this.mLinePaint.style = Paint.Style.STROKE
        this.mLinePaint.isAntiAlias = true
        this.mLinePaint.strokeJoin = Paint.Join.ROUND
        this.mLinePaint.strokeCap = Paint.Cap.ROUND
        // The tip_line preference decides whether a hint follows each zoom-in; it is read once
        // here and defaults to true.
        tipLineEnabled = PreferenceHelper.getBoolean(context, "tip_line", true)
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * Update canvas content
     */
    override fun onDraw(canvas: Canvas?) {
        if (mHelper == null) {
            return
        }
        if (resetPaint) {
            // The filter clears no flags and sets anti-aliasing and bitmap filtering on every
            // paint drawn to this canvas, including those drawPaths uses.
            canvas?.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            mHelper?.drawPaths(mLinePaint.color, canvas)
        } else if (percent != 1f) {
            // Any exception from looking up a group or path is caught and that path is skipped, so
            // a bad index draws nothing instead of failing the frame.
            for (i in 0 until pathIndex) {
                try {
                    canvas?.drawPath(mHelper!!.getPathGroup(curStepPos).getSvgPath(i).path, mLinePaint)
                } catch (e: Exception) {
                }
            }
            if (percent != 0f && !stopped) {
                canvas?.drawPath(framePath, mLinePaint)
                // The hint tilts with the pen's height on screen: centerY is the view y shown at
                // the middle, and transX grows as the pen moves down. With the pen at the middle,
                // transX is height / 2 and the degree is -90 - 22.5 = -112.5.
                val centerY: Float = height / 2 - (parent as View).translationY / (parent as View).scaleY
                val transX: Float = height / 2 - (centerY - pos[1]) * (parent as View).scaleY

                val degree = -90f - (transX / height * 45)
                (parent.parent as ScaleChildFrameLayout).showHint(pos[0], pos[1], degree)
            } else {
                (parent.parent as ScaleChildFrameLayout).hideHint()
            }
        }
    }

    /**
     * Set the drawing progress of path
     *
     * @param percent between 0 and 1
     */
    fun setPercent(percent: Float) {
        this.percent = percent
        updatePath()
        invalidate()
    }

    /**
     * Turns percent into a length along the whole group, then walks the paths, subtracting each
     * full length until the remainder fits, and cuts that much of the found path into framePath.
     * With path lengths 100 and 200 and percent 0.5, a length of 150 passes path 0 and leaves 50
     * on path 1. pathIndex becomes 1 and the pen sits 50 units into path 1.
     */
    private fun updatePath() {
        val pathGroup = mHelper?.getPathGroup(curStepPos)
        var length = (pathGroup?.getLength() ?: 0f) * percent

        var segmentLen = 0f
        pathIndex = -1
        framePath = Path()
        framePath?.rewind()

        // Find the path that contains the drawn length and the length left inside it
        do {
            pathIndex++
            length -= segmentLen
            segmentLen = pathGroup?.getPathLength(pathIndex) ?: 0f
        } while (length > segmentLen && pathIndex < (pathGroup?.pathCount ?: 0) - 1)

        pathGroup?.getSvgPath(pathIndex)?.measure?.getSegment(
            0f, length, framePath, true
        )
        pathGroup?.getSvgPath(pathIndex)?.measure?.getPosTan(length, pos, null)
        framePath?.rLineTo(0f, 0f)
    }

    /**
     * Draw the next path
     */
    fun advance(): Boolean {
        // A new step always clears an earlier stop.
        stopped = false
        if (!resetPaint) {
            // Outside whole-picture mode, the current step is first set to full progress.
            setPercent(1f)
        }
        if (resetPaint) {
            curStepPos = 0
            resetPaint = false
        } else {
            // Past the last group the lesson ends instead of advancing. Without a parser the count
            // is taken as 0, so this branch is taken too.
            if (curStepPos >= (mHelper?.pathCount ?: 0) - 1) {
                //The drawing is complete
                val isAnimating = getPathAnimator().isRunning() || valueAnimator?.isRunning == true
                // The last step is cut short: its zoom-in and hint stop and it is shown fully drawn
                // before zooming out.
                if (getPathAnimator().isRunning()) {
                    getPathAnimator().cancel()
                    percent = 1f
                    invalidate()
                }
                // Listeners are removed first, so cancelling the zoom-in cannot reach its end
                // listener and start a hint or the step callback.
                valueAnimator?.removeAllListeners()
                valueAnimator?.cancel()
                startZoomOut()
                (parent.parent as ScaleChildFrameLayout).hideHint()
                // onDataLoaded is sent only when isAnimating shows that an animation was cut
                // short, and onDataCleared always follows it.
                listeners.forEach {
                    if (isAnimating) {
                        it.onDataLoaded(mHelper?.pathList, curStepPos)
                    }
                    it.onDataCleared()
                }
                return true
            }
            // A step that is still zooming or hinting is cut short, and listeners are told it is
            // done before the index moves on.
            if (getPathAnimator().isRunning() || valueAnimator?.isRunning == true) {
                if (getPathAnimator().isRunning()) {
                    getPathAnimator().cancel()
                }
                if (valueAnimator?.isRunning == true) {
                    // Without its listener, the cancel plays no hint for the step being left.
                    valueAnimator?.removeAllListeners()
                    valueAnimator?.cancel()
                }
                listeners.forEach { it.onDataLoaded(mHelper?.pathList, curStepPos) }
            }
            curStepPos++
        }
        // Reached both from whole-picture mode at step 0 and after a normal step change.
        startZoomIn()
        return true
    }

    fun stop() {
        stopped = true
        cancelPathAnimation()
    }

    /**
     * Animates the PaintingView from its current translation and scale back to the centre values
     * held by ScaleChildFrameLayout over 500 ms. The animator runs from 1 to 0, so each delta is
     * the current value minus the target.
     */
    private fun startZoomOut() {
        val target = parent as PaintingView
        val scaleLayout = parent.parent as ScaleChildFrameLayout
        val limitY = scaleLayout.childCenterTransY
        val limitSc = scaleLayout.childCenterScale
        val limitX = scaleLayout.childCenterTransX
        val deltaTransX = target.translationX - limitX
        val deltaTransY = target.translationY - limitY
        val deltaTScale = target.scaleX - limitSc

        valueAnimator = ValueAnimator.ofFloat(1f, 0f)
        valueAnimator?.addUpdateListener(
            ZoomOutUpdateListener(
                target,
                limitX,
                deltaTransX,
                limitY,
                deltaTransY,
                limitSc,
                deltaTScale
            )
        )
        valueAnimator?.duration = 500
        valueAnimator?.start()
    }

    private fun startZoomIn() {
        if (mHelper == null) {
            return
        }
        val pathGroup = mHelper!!.getPathGroup(curStepPos)
        // 求最大最小值
        var maxX: Float
        var minX: Float
        var maxY: Float
        var minY: Float
        // Bounds are sampled once per unit of length along each path, starting from the first
        // point of path 0; a path shorter than one unit adds no samples.
        var pos = FloatArray(2)
        pathGroup.getSvgPath(0).measure.getPosTan(0f, pos, null)
        minX = pos[0]
        maxX = minX
        minY = pos[1]
        maxY = minY
        for (i in 0 until pathGroup.pathCount) {
            val pathLength = pathGroup.getSvgPath(i).length.toInt()
            for (j in 0 until pathLength) {
                pathGroup.getSvgPath(i).measure.getPosTan(j.toFloat(), pos, null)
                if (minX > pos[0]) {
                    minX = pos[0]
                } else if (maxX < pos[0]) {
                    maxX = pos[0]
                }
                if (minY > pos[1]) {
                    minY = pos[1]
                } else if (maxY < pos[1]) {
                    maxY = pos[1]
                }
            }
        }


        val target = parent as PaintingView
        // Fit the bounds into 80% of the view, scale kept between 1 and 6
        val targetTransX = target.translationX
        val targetTransY = target.translationY
        val targetScale = target.scaleX
        // Example: a 1000 x 1000 view with bounds 100 wide and 200 high gives ratios 8 and 4, and
        // 4 is kept. Bounds of zero size in both directions give an infinite ratio, clamped to 6.
        var scale = (target.width) / (maxX - minX) * 0.8f
        val scaleY = 0.8f * ((target.height) / (maxY - minY))
        if (!(scale < scaleY)) scale = scaleY
        if (scale < 1.0f) {
            scale = 1.0f
        } else if (!(scale < 6f)) {
            scale = 6f
        }
        val deltaTScale = scale - targetScale
        // These are deltas, not end values: ZoomInUpdateListener adds them to the start
        // translation. The end translationX is therefore (width - minX - maxX) / 2 * scale plus
        // childCenterTransX. With width 1000, minX 400, maxX 500 and scale 4, that is 200 plus the
        // layout's centre offset.
        val newTransX =
            ((target.width) - minX - maxX) / 2f * scale - targetTransX + (target.parent as ScaleChildFrameLayout).childCenterTransX
        val newTransY =
            ((target.height) - minY - maxY) / 2f * scale - targetTransY + (target.parent as ScaleChildFrameLayout).childCenterTransY

        valueAnimator = ValueAnimator.ofFloat(0f, 1f)
        valueAnimator?.addUpdateListener(
            ZoomInUpdateListener(
                target,
                targetTransX,
                newTransX,
                targetTransY,
                newTransY,
                targetScale,
                deltaTScale
            )
        )
        valueAnimator?.addListener(object : EmptyAnimatorListener() {
            override fun onAnimationEnd(animation: Animator) {
                // Once zoomed in, the hint plays only if the view is not stopped and tip lines are
                // on; otherwise the step ends at once through animatorCallback.
                if (!stopped && tipLineEnabled) {
                    playHint()
                } else {
                    animatorCallback.onEnd()
                }
            }
        })
        valueAnimator?.duration = 500
        valueAnimator?.start()
    }

    private fun playHint() {
        //Prevent null
        if (parent == null) {
            return
        }
        val pathList = mHelper?.pathList
        val length = (pathList?.get(curStepPos)?.getLength() ?: 0f)
        // Hint time grows with the square root of the group's on-screen length. Length 400 at
        // parent scale 4 gives sqrt(1600) = 40, so 40 × 60 = 2400 is passed as the duration.
        val duration = sqrt((length * (parent as View).scaleY).toDouble()).toInt()

        getPathAnimator().setEndListener(animatorCallback).setStartDelay(100).setDuration(duration * 60).start()
    }

    private fun cancelPathAnimation() {
        getPathAnimator().cancel()
    }

    fun isNearStart(): Boolean {
        // Uses integer arithmetic: with 10 groups, positions 0 to 6 count as near the start and 7
        // onward do not. With no parser the divisor is 1.
        return actualUserPlayPos * 10 / (mHelper?.pathCount ?: 1) < 7
    }

    fun getPreViewSvgBitmap(): Bitmap? {
        val renderer = mHelper ?: return null
        // Builds a dashed thumbnail of every group in the thumLineColor theme colour, at the main
        // line width.
        val lp = Paint()
        val attrs = context.obtainStyledAttributes(null, intArrayOf(R.attr.thumLineColor))
        lp.color = attrs.getColor(0, 0)
        attrs.recycle()
        lp.strokeWidth = mLinePaint.strokeWidth
        lp.style = Paint.Style.STROKE
        lp.isAntiAlias = true
        lp.strokeJoin = Paint.Join.ROUND
        lp.strokeCap = Paint.Cap.ROUND
        lp.pathEffect = DashPathEffect(floatArrayOf(20f, 10f, 5f, 10f), 0f)
        // Sized to the view, so the view must be laid out; a zero width or height makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (i in 0 until renderer.paths.size) {
            val g = renderer.paths[i]
            for (j in 0 until g.pathCount) {
                canvas.drawPath(g.getSvgPath(j).path, lp)
            }
        }
        return bitmap
    }

    fun addListener(listener: DataListener) {
        // Kept in a HashSet, so adding an equal listener twice registers it once.
        listeners.add(listener)
    }

    private fun getPathAnimator(): SvgAnimator {
        // Created on first use and reused afterwards, so every caller works on the same animator.
        if (pathAnimator == null) {
            pathAnimator = SvgAnimator(this)
        }
        return pathAnimator as SvgAnimator
    }

    fun cancelAnimation() {
        if (getPathAnimator().isRunning()) {
            getPathAnimator().cancel()
        }
    }
}
