/*
 * Runs the live painting: it turns touches into brush strokes, bucket fills and sticker taps,
 * writes their results into the layer views and keeps undo steps. A stroke is drawn live into
 * LineTopView, then commit copies its dirty rect into the line or fill layer. A fill is cropped by
 * RegionLabeler and lands through ColoringTopView's ripple callback. Before each pixel change,
 * record saves the affected patch as a Step and appends the Action; undo pastes the patch back and
 * drops the action, while stickers get empty steps.
 */
package com.learn.draw.sub.painting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.brush.Brush
import com.learn.draw.sub.brush.EraserBrush
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.data.Point
import com.learn.draw.sub.data.PosBitmap
import com.learn.draw.sub.export.RegionLabeler
import com.learn.draw.sub.util.BrushLoader
import com.learn.draw.sub.widget.PenEnum

/**
 * The painting: a square stack of layers, AppSettings.canvasSize px a side, from the bottom: fills
 * (ColoringView), lines (LineView, which follows SvgView's steps), stickers, the bucket ripple, the
 * live stroke (LineTopView), the area-control mask and the tracing hint (SvgView). Touches come in
 * painting coordinates from ScaleChildFrameLayout.
 */
class PaintingView(context: Context) : FrameLayout(context), ColoringTopView.RippleEndListener {

    private val size = AppSettings.canvasSize
    val coloringView = ColoringView(context, size)
    val lineView = LineView(context)
    val chartletView = ChartletView(context, size)
    val coloringTopView = ColoringTopView(context, size)
    val lineTopView = LineTopView(context)
    val maskView = MaskView(context, size)
    val svgView = SvgView(context)

    /** The tool: a brush, or PenEnum.Bucket to fill a region. */
    var pen = PenEnum.Line
    var color = Color.BLACK
    /** Taps place stickers of the selected set, or remove the sticker tapped on. */
    var stickerMode = false
    /** Strokes stay inside the region they start in, and go to the fill layer. */
    var areaCtrl = false
    /** Colouring a picture: strokes go under its lines. Otherwise strokes are lines. */
    private var isColoring = false

    /** Every action of the work, in order, as saved and replayed. */
    val actions = ArrayList<Action>()
    /**
     * One step per recorded action, in the same order, plus empty steps for placed stickers. undo
     * relies on the last non-sticker step matching the last action.
     */
    private val steps = ArrayList<Step>()
    private var brush: Brush<Action>? = null
    private var region: PosBitmap? = null
    // Built from the line layer on first need, dropped whenever the lines change.
    private var labeler: RegionLabeler? = null

    init {
        // Added bottom to top, so later layers draw over earlier ones; every layer covers the full
        // square.
        for (layer in arrayOf(coloringView, lineView, chartletView, coloringTopView, lineTopView, maskView, svgView)) {
            addView(layer, LayoutParams(size, size))
        }
        svgView.addListener(lineView)
    }

    /** Colouring puts the picture's lines in the line layer; otherwise SvgView leads through its steps. */
    fun setPicture(svg: String, coloring: Boolean) {
        isColoring = coloring
        if (coloring) lineView.setSvgData(svg) else svgView.loadSvg(svg)
        labeler = null
    }

    /**
     * Takes a touch in painting coordinates (raw is the screen event). Returns on ACTION_DOWN whether
     * the gesture is taken; taps act on ACTION_UP, and ACTION_CANCEL (a second finger, or the system) drops the
     * stroke.
     */
    fun handleTouch(scaled: MotionEvent, raw: MotionEvent): Boolean {
        when (scaled.actionMasked) {
            // Sticker and bucket gestures are taken at once and act only on ACTION_UP. A brush
            // gesture is refused when startStroke returns false.
            MotionEvent.ACTION_DOWN -> return stickerMode || pen == PenEnum.Bucket || startStroke(scaled)
            MotionEvent.ACTION_MOVE -> brush?.let { addPoint(it, scaled) }
            MotionEvent.ACTION_UP -> when {
                stickerMode -> if (chartletView.removeStickerAt(scaled, 1f)) {
                    // Undo takes stickers from the end, so it keeps no more sticker steps than stickers.
                    val last = steps.indexOfLast { it.patch == null }
                    // With three sticker steps and two stickers left after the removal, the last
                    // sticker step is dropped; if there were already no more steps than stickers,
                    // none is.
                    if (last >= 0 && steps.count { it.patch == null } > chartletView.data.size) steps.removeAt(last)
                } else if (chartletView.addSticker(scaled, 1f)) {
                    steps.add(Step(null, null, null))
                }
                pen == PenEnum.Bucket -> fill(scaled)
                else -> brush?.let {
                    addPoint(it, scaled)
                    it.finish()
                    it.draw(lineTopView.canvas)
                    commit(it)
                }
            }
            MotionEvent.ACTION_CANCEL -> endStroke()
        }
        return true
    }

    private fun startStroke(event: MotionEvent): Boolean {
        val brush = BrushLoader.createBrush(context, pen.clsName) ?: return false
        if (areaCtrl) {
            val label = regions().getLabel(event.x.toInt(), event.y.toInt())
            // A zero label refuses the stroke, so area control never starts outside a labelled
            // region.
            if (label == 0.toShort()) return false
            region = regions().cropLabel(label).also { maskView.setCtrlArea(coloringView.bitmap!!, it) }
        }
        brush.setColor(color)
        brush.setScale(scaleX)
        // Strokes go to the line layer only when drawing freely without area control; colouring
        // and area-controlled strokes go to the fill layer (see commit).
        brush.setLineBrush(!isColoring && !areaCtrl)
        brush.action.areaCtrl = areaCtrl
        if (brush is EraserBrush && !isColoring) {
            // The live stroke shows the background and the guide lines it will uncover.
            brush.buildPattern(svgView.getPaths(), svgView.getCurStepPos(), size, size)
        }
        this.brush = brush
        addPoint(brush, event)
        return true
    }

    private fun addPoint(brush: Brush<Action>, event: MotionEvent) {
        if (brush.addPoint(Point(event.x, event.y, event.eventTime))) {
            brush.draw(lineTopView.canvas)
            lineTopView.invalidate()
        }
    }

    /**
     * Copies the stroke's dirty rect from LineTopView into the line layer (a line eraser cuts it out
     * instead) or the fill layer; an area-controlled stroke is first clipped to its region.
     */
    private fun commit(brush: Brush<Action>) {
        val action = brush.action
        // The brush bounds grown by one pixel on each side; for example, a left of 10.6 truncates
        // to 10 and becomes 9.
        val rect = Rect(brush.left.toInt() - 1, brush.top.toInt() - 1, brush.right.toInt() + 1, brush.bottom.toInt() + 1)
        val region = region
        // Clips the rect to the canvas and is false when the stroke lies fully outside it; the &&
        // below then skips the region clip.
        var inside = rect.intersect(0, 0, size, size)
        if (region != null) {
            // DST_IN keeps the live stroke's pixels only where the region bitmap has alpha, so the
            // copied stroke cannot leave the region.
            lineTopView.canvas?.drawBitmap(region.bitmap, region.x, region.y, paint(PorterDuff.Mode.DST_IN))
            inside = inside && rect.intersect(region.x.toInt(), region.y.toInt(),
                    region.x.toInt() + region.bitmap.width, region.y.toInt() + region.bitmap.height)
        }
        if (inside) {
            val layer: View = if (action.isLineBrush) lineView else coloringView
            val erase = brush is EraserBrush && action.isLineBrush
            // The patch is taken before the stroke lands, so undo can restore the layer as it was.
            record(action, layer, rect)
            // DST_OUT removes line pixels under the eraser stroke; other strokes draw over the
            // layer with the default paint.
            canvasOf(layer)?.drawBitmap(lineTopView.bitmap!!, rect, rect, if (erase) paint(PorterDuff.Mode.DST_OUT) else null)
            layer.invalidate()
        }
        // Runs whether or not anything was committed, so the live layer, the mask and the region
        // are cleared after every stroke.
        endStroke()
    }

    private fun endStroke() {
        brush = null
        region = null
        lineTopView.clearCanvas()
        maskView.hide()
    }

    private fun fill(event: MotionEvent) {
        coloringTopView.finishRipple()
        // A tap where cropRegion gives null starts no ripple and records nothing.
        val region = regions().cropRegion(event.x.toInt(), event.y.toInt(), color) ?: return
        val action = Action(PenEnum.Bucket.clsName)
        action.color = color
        action.points.add(Point(event.x, event.y, event.eventTime))
        coloringTopView.startRipple(event.x, event.y, region, action, this)
    }

    /** The bucket's ripple has covered the region: the region goes into the fill layer. */
    override fun onRippleEnd(posBitmap: PosBitmap, action: Action) {
        val x = posBitmap.x.toInt()
        val y = posBitmap.y.toInt()
        // As in commit, the old pixels are kept before the filled region is drawn.
        record(action, coloringView, Rect(x, y, x + posBitmap.bitmap.width, y + posBitmap.bitmap.height))
        coloringView.canvas?.drawBitmap(posBitmap.bitmap, posBitmap.x, posBitmap.y, null)
        coloringView.invalidate()
        coloringTopView.clearCanvas()
    }

    /** Keeps the layer's pixels under rect, so that undo can put them back. */
    private fun record(action: Action, layer: View, rect: Rect) {
        val bitmap = if (layer === lineView) lineView.bitmap!! else coloringView.bitmap!!
        // createBitmap copies just the rect, which must lie inside the layer bitmap; commit's clip
        // to the canvas keeps strokes within it.
        steps.add(Step(layer, rect, Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())))
        actions.add(action)
        // RegionLabeler is built from the line bitmap, so any change to the lines drops it.
        if (layer === lineView) labeler = null
    }

    fun canUndo(): Boolean = steps.isNotEmpty()

    /** Undoes the last stroke, fill or sticker of this session (a running fill ends first). */
    fun undo(): Boolean {
        coloringTopView.finishRipple()
        if (steps.isEmpty()) return false
        val step = steps.removeAt(steps.size - 1)
        // A sticker step recorded no action, so the action list is left alone.
        if (step.layer == null || step.patch == null) {
            chartletView.undoLast()
            return true
        }
        actions.removeAt(actions.size - 1)
        // SRC replaces the pixels, transparent ones included, so erased lines and covered fills
        // come back exactly.
        canvasOf(step.layer)?.drawBitmap(step.patch, step.rect!!.left.toFloat(), step.rect.top.toFloat(), paint(PorterDuff.Mode.SRC))
        step.layer.invalidate()
        if (step.layer === lineView) labeler = null
        return true
    }

    /** The colour shown at a painting point: background, fills, lines and stickers. */
    fun getMixedColor(x: Int, y: Int): Int {
        val pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(pixel)
        // Moves the asked point onto the one pixel: for (10, 20), every layer is drawn shifted
        // left 10 and up 20.
        canvas.translate(-x.toFloat(), -y.toFloat())
        drawLayers(canvas)
        return pixel.getPixel(0, 0)
    }

    /** The finished picture, as getMixedColor sees it. */
    fun getMixedBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        drawLayers(Canvas(bitmap))
        return bitmap
    }

    private fun drawLayers(canvas: Canvas) {
        // Only a ColorDrawable background counts, and any other background is treated as
        // transparent. The ripple, live stroke, mask and tracing hint are left out.
        canvas.drawColor((background as? ColorDrawable)?.color ?: Color.TRANSPARENT)
        for (bitmap in arrayOf(coloringView.bitmap, lineView.bitmap, chartletView.bitmap)) {
            if (bitmap != null) canvas.drawBitmap(bitmap, 0f, 0f, null)
        }
    }

    fun release() {
        svgView.cancelAnimation()
        coloringTopView.cancelRipple()
        coloringView.release()
        lineView.release()
        chartletView.release()
        coloringTopView.release()
        lineTopView.release()
        maskView.release()
    }

    /**
     * Built once and reused until the lines change or a new picture is set.
     */
    private fun regions(): RegionLabeler =
            labeler ?: RegionLabeler(lineView.bitmap, !isColoring).also { labeler = it }

    /**
     * Any layer but lineView resolves to the fill canvas.
     */
    private fun canvasOf(layer: View): Canvas? = if (layer === lineView) lineView.canvas else coloringView.canvas

    private fun paint(mode: PorterDuff.Mode) = Paint().apply { xfermode = PorterDuffXfermode(mode) }

    /** An undo step: a layer's pixels under rect before an action. A sticker step has none. */
    private class Step(val layer: View?, val rect: Rect?, val patch: Bitmap?)
}
