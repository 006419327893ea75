/*
 * Parses an SVG document into measurable outline paths in canvas pixels. During construction the
 * SVG is rendered once into a RecordingCanvas, which intercepts every drawPath, bakes drawSvg's
 * fit-and-centre transform into the path and splits it into contours. Each drawPath call becomes a
 * PathGroup in paths, and each contour an SvgPath with its length. After that the parser only
 * serves these paths by index or through pathList, and drawPaths strokes all of them onto a real
 * canvas.
 */
package com.learn.draw.sub.export

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Rect
import android.graphics.Region
import com.caverock.androidsvg.PreserveAspectRatio
import com.caverock.androidsvg.SVG
import com.learn.draw.sub.R
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.util.StringCrypto

/**
 * svg渲染器
 *
 */
class SvgPathParser(private val context: Context, svgStr: String) {

    /**
     * svgStr arrives encrypted and is decrypted before parsing.
     */
    private val svg: SVG = SVG.getFromString(StringCrypto.decryptStrToStr(svgStr))
    /**
     * Filled only by the constructor, in the order the SVG draws its paths; declared above init so
     * it exists when rendering starts.
     */
    val paths = ArrayList<PathGroup>()
    /**
     * The viewport is square; its height always equals its width.
     */
    private val viewWidth = AppSettings.canvasSize
    private val viewHeight = viewWidth

    val pathCount: Int
        get() = paths.size

    val pathList: List<SvgPathParser.PathGroup>
        get() = paths

    init {
        // UNSCALED keeps AndroidSVG from fitting the viewBox to the canvas itself, so the
        // transform set up in drawSvg is the only scaling.
        svg.setDocumentPreserveAspectRatio(PreserveAspectRatio.UNSCALED)

        // Rendering into the recording canvas collects the SVG's paths
        val canvas = RecordingCanvas()
        drawSvg(canvas)

    }

    /**
     * Fits the SVG by the smaller scale and centres it. With a 1000 px canvas and a 200x100 SVG:
     * scale 5, drawn 1000x500, shifted down 250.
     */
    private fun drawSvg(canvas: Canvas) {
        val svgBounds = svg.documentViewBox

        // For a 100x200 viewBox on a 1000 px canvas, xScale 10 and yScale 5 give a scale of 5, and
        // the width is centred instead: drawn 500 wide, shifted right 250.
        val xScale = viewWidth / svgBounds.width()
        val yScale = viewHeight / svgBounds.height()
        val minScale = Math.min(xScale, yScale)
        canvas.translate((viewWidth - svgBounds.width() * minScale) / 2.0f, (viewHeight - svgBounds.height() * minScale) / 2.0f)
        canvas.scale(minScale, minScale)

        svg.renderToCanvas(canvas)
    }

    /**
     * Draws nothing when canvas is null; every contour uses the same stroke paint.
     */
    fun drawPaths(strokeColor: Int, canvas: Canvas?) {
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = strokeColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = context.resources.getDimensionPixelSize(R.dimen.svg_lines_width).toFloat()
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND

        val size = paths.size
        for (index in 0 until size) {
            val pathGroup = paths[index]
            val pathCount = pathGroup.pathCount
            for (i in 0 until pathCount) {
                val svgPath = pathGroup.getSvgPath(i)
                canvas?.drawPath(svgPath.path, paint)
            }
        }
    }

    fun getPathGroup(pos: Int): PathGroup {
        return paths[pos]
    }

    /**
     * Collects paths rather than drawing them. Each drawPath call becomes one PathGroup, and each
     * contour in it becomes one SvgPath.
     */
    private inner class RecordingCanvas : Canvas() {
        private val matrix = Matrix()

        /**
         * A Canvas made without a bitmap reports no size, and AndroidSVG reads the canvas size for
         * its viewport, so the square canvas size is reported instead.
         */
        override fun getWidth(): Int {
            return viewWidth
        }

        override fun getHeight(): Int {
            return viewHeight
        }

        override fun drawPath(path: Path, paint: Paint) {
            // This modifies the caller's path in place, baking the current translate and scale
            // into its coordinates.
            getMatrix(matrix)
            path.transform(matrix)
            val pathGroup = PathGroup()
            // PathMeasure walks the path one contour at a time without closing open ones; its
            // length is that of the current, here the first, contour, so the check below looks at
            // the first contour only.
            val pathMeasure = PathMeasure(path, false)
            val length = pathMeasure.length
            // A zero-length path adds no group.
            if (length == 0f) {
                return
            }
            do {
                val segmentPath = Path()
                segmentPath.transform(matrix)
                // Copies the whole current contour into a new path that starts with a moveTo;
                // nextContour then moves on until no contour is left.
                pathMeasure.getSegment(0f, pathMeasure.length, segmentPath, true)
                // Adding this no-op segment makes the extracted segment render on a
                // hardware-accelerated canvas on older Android releases.
                segmentPath.rLineTo(0f, 0f)
                pathGroup.addPath(SvgPath(segmentPath))

            } while (pathMeasure.nextContour())
            paths.add(pathGroup)

        }

    }

    class SvgPath(val path: Path) {

        /**
         * The measure covers the single contour in this path, and the appended zero-length segment
         * adds nothing to length.
         */
        val measure: PathMeasure = PathMeasure(path, false)

        val length: Float = measure.length

        private val bounds: Rect

        init {
            // The clip spans the whole int range, so nothing is cut off, and the bounds are whole
            // pixels.
            REGION.setPath(path, CLIP_REGION)
            // REGION is shared by every SvgPath and overwritten on each construction, so the
            // bounds are taken right after setPath.
            bounds = REGION.bounds
        }

        companion object {

            private val REGION = Region()
            private val CLIP_REGION = Region(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE)
        }
    }

    /**
     * The length is a running sum, e.g. contours of 10 and 25.5 give 35.5.
     */
    class PathGroup {
        private val svgPaths = ArrayList<SvgPath>()

        private var length: Float = 0f

        val pathCount: Int
            get() = svgPaths.size

        /**
         * Keeps the running total in step with the list; paths are only appended, never removed.
         */
        fun addPath(svgPath: SvgPathParser.SvgPath) {
            svgPaths.add(svgPath)
            length += svgPath.length
        }

        fun getSvgPath(index: Int): SvgPathParser.SvgPath {
            return svgPaths[index]
        }

        fun getPathLength(index: Int): Float {
            return svgPaths[index].length
        }

        fun getLength(): Float {
            return length
        }
    }

}
