/*
 * Captures finger strokes both as timed point lists and as smoothed Paths drawn on screen. A down
 * event starts a TrainingAction and an IndexedPath. Each move or up event appends raw points to
 * the action and rebuilds the path from a smoothed copy of them. An up event commits both to the
 * shared lists, clears the redo stack and notifies the listener. Undo and redo move whole paths
 * between paths and undoRedoStack and only append markers to actions, so the recorded data keeps
 * every stroke. finishStroke locks input until clearCanvas resets everything.
 */
package com.learn.draw.sub.painting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View

import com.learn.draw.sub.R
import com.learn.draw.sub.callback.Controllable
import com.learn.draw.sub.data.IndexedPath
import com.learn.draw.sub.data.Point
import com.learn.draw.sub.data.TrainingAction
import com.learn.draw.sub.util.MathUtils

import java.util.Stack

/**
 * Records strokes as points for the listener, rebuilds smoothed paths for display, and keeps a
 * stack of removed paths that redo() can restore.
 */
class TrainingCanvas : View {
    /**
     * Holds one entry per finished stroke plus a marker entry for each undo (-2) and redo (-3), in
     * the order they happened.
     */
    private val actions = ArrayList<TrainingAction>() // 记录用户的所有操作
    /**
     * Committed strokes in draw order; only these and the live currentPath are rendered, and
     * undo/redo move entries in and out of this list.
     */
    private val paths = ArrayList<IndexedPath>() // 记录所有绘图
    /**
     * Undone paths, newest on top; committing a new stroke clears it, so redo works only directly
     * after undos.
     */
    var undoRedoStack = Stack<IndexedPath>() //保存下被撤销的Path
    private var currentAction: TrainingAction? = null  // 用户当前正在进行的操作
    /**
     * Path of the stroke in progress; null between an up event and the next down.
     */
    private var currentPath: IndexedPath? = null
    private var paint: Paint = Paint()
    var listener: Controllable? = null
    /**
     * Lets listener.start() fire only on the first accepted touch; clearCanvas re-arms it.
     */
    private var firstTouch = true
    /**
     * Read from resources once at construction; every stroke width is a multiple of it.
     */
    private val baseStrokeWidth: Float = resources.getDimensionPixelSize(R.dimen.dimen_2dp).toFloat()
    /**
     * Set by finishStroke and cleared only by clearCanvas; while true, every touch is rejected.
     */
    private var inputLocked: Boolean = false

    /**
     * Copied into the stroke at ACTION_DOWN, so changing color or line mid-stroke affects only the
     * next stroke.
     */
    var color: Int = Color.BLACK
    /**
     * Width selector stored as each path's second value: 1 gives baseStrokeWidth, 2 gives 3.5
     * times it, any other value 8 times; with a 6 px base that is 6, 21 or 48 px.
     */
    var line: Int = 2

    /**
     * All three constructors build the same round-capped stroke paint; color and width are
     * overwritten per path at draw time.
     */
    constructor(context: Context?) : super(context) {
        paint = Paint()
        paint.isAntiAlias = true
        paint.isDither = true
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.STROKE
        paint.color = Color.BLACK
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        paint = Paint()
        paint.isAntiAlias = true
        paint.isDither = true
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.STROKE
        paint.color = Color.BLACK
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        paint = Paint()
        paint.isAntiAlias = true
        paint.isDither = true
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.STROKE
        paint.color = Color.BLACK
    }

    /**
     * Draws committed paths in order, then the live stroke on top; the shared paint takes each
     * path's first value as color and its second as width selector.
     */
    override fun onDraw(canvas: Canvas?) {
        val size = paths.size
        var width: Float
        for (i in 0 until size) {
            val path = paths[i]
            width = when (path.second) {
                1 -> {
                    baseStrokeWidth
                }
                2 -> {
                    baseStrokeWidth * 3.5f
                }
                else -> {
                    baseStrokeWidth * 8
                }
            }
            paint.color = path.first
            paint.strokeWidth = width
            canvas?.drawPath(path, paint)
        }

        currentPath?.let { path ->
            when (path.second) {
                1 -> {
                    width = baseStrokeWidth
                }
                2 -> {
                    width = baseStrokeWidth * 3.5f
                }
                else -> {
                    width = baseStrokeWidth * 8
                }
            }

            paint.color = path.first
            paint.strokeWidth = width
            canvas?.drawPath(path, paint)
        }
    }

    override fun onTouchEvent(e: MotionEvent?): Boolean {
        // Returning false for a down event means the rest of that gesture is not delivered to this
        // view.
        if (inputLocked) return false

        if (firstTouch) {
            firstTouch = false
            listener?.start()
        }
        val action = e?.action
        when {
            // 按下
            action == ACTION_DOWN -> {
                // The first point has time 0; later points store milliseconds since the down
                // event.
                currentAction = TrainingAction(color, line)
                // add global point
                currentAction?.add(
                        Point(
                                e!!.getX(),
                                e.getY(),
                                0
                        )
                )
                currentPath = IndexedPath(color, line)
            }
            // 移动
            action == ACTION_MOVE || action == ACTION_UP -> {
                // add global point
                if (e!!.historySize > 0) {
                    // Move events batch intermediate samples; adding them before the current
                    // sample keeps the recorded points in time order.
                    for (i in 0 until e.historySize) {
                        currentAction?.add(
                                Point(
                                        e.getHistoricalX(i),
                                        e.getHistoricalY(i),
                                        e.getHistoricalEventTime(i) - e.downTime)
                        )
                    }
                }
                currentAction?.add(
                        Point(
                                e.getX(),
                                e.getY(),
                                e.eventTime - e.downTime)
                )

                // Skipped when no stroke is open, such as move or up events that arrive without a
                // preceding down.
                if (currentAction != null && currentPath != null) {
                    // The whole stroke is re-smoothed and the path rebuilt on every event, so the
                    // cost grows with stroke length; smoothing works on copies and leaves the
                    // recorded raw points untouched.
                    val path = smoothPoints(currentAction!!, 5, 0f, false)
                    // pointsToPath
                    currentPath?.let {
                        it.reset()
                        // The open action always holds at least the down point, so index 0 exists.
                        it.moveTo(path[0].x, path[0].y)
                        if (path.size > 1) {
                            for (i in 1 until path.size) {
                                it.lineTo(path[i].x, path[i].y)
                            }
                        } else {
                            // A single point becomes a zero-length segment, which the round cap
                            // draws as a dot.
                            it.lineTo(path[0].x, path[0].y)
                        }
                    }
                    invalidate()
                    // On lift the stroke moves into the lists, so onDraw now draws it through
                    // paths instead of currentPath.
                    if (e.action == ACTION_UP) {
                        actions.add(currentAction!!)
                        paths.add(currentPath!!)
                        currentAction = null
                        currentPath = null
                        listener?.stop()
                        // A new stroke makes the undone paths unreachable, so redo cannot restore
                        // them after it.
                        undoRedoStack.clear()
                    }
                }
            }
        }
        return true
    }

    /**
     * Returns to the initial state: unlocks input, re-arms the start callback and drops all
     * strokes, including one in progress.
     */
    fun clearCanvas() {
        inputLocked = false
        firstTouch = true
        actions.clear()
        paths.clear()
        undoRedoStack.clear()
        currentPath = null
        currentAction?.clear()
        currentAction = null
        invalidate()
    }

    /**
     * 恢复最近一次被撤销的路径
     */
    fun redo(): Int {
        // Returns 1 when nothing is undone; otherwise restores the newest undone path and returns
        // 2 if the stack is now empty or 3 if more redos remain, e.g. two undos then one redo
        // returns 3.
        if (undoRedoStack.size > 0) {
            paths.add(undoRedoStack.pop())
            // Only a marker is appended; the stroke's own entry was never removed from actions.
            actions.add(TrainingAction(TrainingAction.STATE_REDO))
            invalidate()
            return when {
                undoRedoStack.size <= 0 -> {
                    2
                }
                else -> {
                    3
                }
            }
        }
        return 1
    }

    /**
     * 撤销最后一条路径
     */
    fun undo(): Int {
        // Returns 1 with no paths; otherwise moves the last path onto the redo stack and returns 2
        // when the canvas is now empty or 3 when paths remain.
        if (paths.size > 0) {
            val path = paths.last()
            undoRedoStack.push(path)
            paths.removeAt(paths.lastIndex)
            // actions keeps the undone stroke, and this marker lets a reader of getPointData
            // replay the undo.
            actions.add(TrainingAction(TrainingAction.STATE_UNDO))
            invalidate()
            return when {
                paths.size <= 0 -> {
                    2
                }
                else -> {
                    3
                }
            }
        }
        return 1
    }

    /**
     * Renders only committed paths, over white, at the view's current size; Bitmap.createBitmap
     * rejects a zero size, so the view must be laid out. The local width declared below shadows
     * the property only after this call.
     */
    fun getCanvasBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val size = paths.size
        var width: Float
        for (i in 0 until size) {
            val path = paths[i]
            width = when (path.second) {
                1 -> {
                    baseStrokeWidth
                }
                2 -> {
                    baseStrokeWidth * 3.5f
                }
                else -> {
                    baseStrokeWidth * 8
                }
            }
            paint.color = path.first
            paint.strokeWidth = width
            canvas.drawPath(path, paint)
        }
        return bitmap
    }


    fun getPointData(): ArrayList<TrainingAction> {
        // Returns the live list, not a copy, so later strokes, markers and clearCanvas change what
        // the caller holds.
        return actions
    }


    /**
     * Commits an unfinished stroke as if the finger had lifted, without calling listener.stop(),
     * and blocks further touches until clearCanvas.
     */
    fun finishStroke() {
        inputLocked = true
        if (currentPath != null && currentAction != null) {
            actions.add(currentAction!!)
            paths.add(currentPath!!)
            currentAction = null
            currentPath = null
            undoRedoStack.clear()
        }
    }


    /**
     * Weighted moving average: each output point is its raw point plus weights[j] times each raw
     * neighbour j steps away, for j from 1 to winSize-1, divided by 1 plus the weights actually
     * used. Without wrap, points near the ends have fewer neighbours, so the divisor shrinks
     * rather than pulling them inward. With windowSize 5 and a 3-point stroke, winSize clamps to
     * 3, so the middle point averages both neighbours at j=1 and finds none at j=2.
     */
    private fun smoothPoints(list: ArrayList<Point>, windowSize: Int, strength: Float, wrap: Boolean): ArrayList<Point> {
        // If the window size is 1, no smoothing will be accomplished.
        if (windowSize == 1) return list

        // With windowSize 1 the input list itself is returned, not a copy.
        val strokeLength: Int = list.size
        val winSize = MathUtils.clampInt(windowSize, 0, strokeLength)
        val strength = MathUtils.clampFloat(strength, 0f, 1f)
        // weights[0] is never set or read; index j holds the weight for neighbours j steps away.
        val weights = FloatArray(winSize)
        for (i in 1 until winSize) {
            weights[i] = MathUtils.remap(i.toFloat(), 0f, winSize.toFloat(), 1f, strength)
        }

        // Output starts as copies of the input, so the sums accumulate without altering list,
        // which every neighbour lookup keeps reading raw.
        val smoothedStroke = ArrayList<Point>()
        list.forEach {
            smoothedStroke.add(it.copy())
        }
        for (i in 0 until strokeLength) {
            var normalize = 1f
            for (j in 1 until winSize) {
                // temp collects the up to two neighbours at distance j; when neither index is in
                // range, nothing is added to it.
                val temp = Point()
                var first = i - j
                var second = i + j
                if (first < 0 && wrap) first += strokeLength
                if (first >= 0) {
                    temp.add(list[first])
                    normalize += weights[j]
                }
                if (second >= strokeLength && wrap) second -= strokeLength
                if (second < strokeLength) {
                    temp.add(list[second])
                    normalize += weights[j]
                }
                smoothedStroke[i].add(temp.scl(weights[j]))
            }
            // Dividing by the total weight used turns the weighted sum back into an averaged
            // position.
            smoothedStroke[i].scl((1 / normalize))
        }
        return smoothedStroke
    }
}
