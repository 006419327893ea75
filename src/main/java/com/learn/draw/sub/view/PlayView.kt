/*
 * Replays a saved coloring work as an animation on a background thread and shows it in a View.
 * loadRecord reads the work, decodes its region mask off the main thread and then calls
 * startPlayback. That thread redraws every recorded action into canvas-size layers: a base bitmap;
 * an overlay for line strokes, the template and stickers; and a scratch mask that clips strokes to
 * a region or erases the overlay. After each frame the thread calls postInvalidate, and onDraw
 * stacks the layers with a fading original picture. stopPlayback interrupts the thread, which then
 * frees its layers in recycleBitmaps; release also waits for it and frees the base.
 */
package com.learn.draw.sub.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import com.caverock.androidsvg.SVG
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.brush.EraserBrush
import com.learn.draw.sub.brush.GestureLineBrush
import com.learn.draw.sub.brush.GlowGestureLineBrush
import com.learn.draw.sub.brush.PathSmoothBrush
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.data.ChartletData
import com.learn.draw.sub.data.PosBitmap
import com.learn.draw.sub.database.entity.Work
import com.learn.draw.sub.database.repository.PictureRepository
import com.learn.draw.sub.database.repository.WorkRepository
import com.learn.draw.sub.dialog.LoadingDialog
import com.learn.draw.sub.executor.PriorityTask
import com.learn.draw.sub.executor.TaskExecutor
import com.learn.draw.sub.export.RegionLabeler
import com.learn.draw.sub.export.SvgPathParser
import com.learn.draw.sub.util.BrushLoader
import com.learn.draw.sub.util.ShapeRecognizer
import com.learn.draw.sub.widget.ChartletDataEnum
import com.learn.draw.sub.widget.PenEnum
import java.util.Random
import kotlin.math.max
import kotlin.math.sqrt

/**
 * 涂色工作战绩回放的View
 */
class PlayView : View { 
    /**
     * 战绩的所有动作
     */
    private var actions: ArrayList<Action>? = null

    /**
     * 工作内容的所有贴图数据
     */
    private var chartlets: ArrayList<ChartletData>? = null
    /**
     * 覆盖图
     */
    private var overlayBitmap: Bitmap? = null

    /**
     * 覆盖图的绘制画布
     */
    private var overlayCanvas: Canvas? = null

    /**
     * 蒙版
     */
    private var maskBitmap: Bitmap? = null
    /**
     * Created in the thread on first use by a bucket, area-controlled or line-eraser action, and
     * cleared rather than reallocated for later ones; nulled in recycleBitmaps, so the next
     * playback creates it again.
     */
    private var maskCanvas: Canvas? = null

    /**
     * 区域帮助类
     */
    var areaHelper: RegionLabeler? = null

    /**
     * 用来绘制的线程
     */
    private var drawThread: Thread? = null

    /**
     * 原图
     */
    private var pictureBitmap: Bitmap? = null

    /**
     * 原图的alpha
     */
    private var overlayAlpha = 0

    /**
     * 生成的作品
     */
    private var record: Work? = null


    /**
     * 每个动作绘画的步长，默认为50
     */
    private val stepCount = 50

    /**
     * 画布背景色
     */
    private var backgroundColor = Color.BLACK

    /**
     * 水印图片
     */
    val watermark = BitmapFactory.decodeResource(context.resources, R.drawable.ic_watermaker)

    /**
     * 水印到边缘的距离
     */
    val wmPadding = context.resources.getDimensionPixelSize(R.dimen.dimen_6dp)

    /**
     * 底图
     */
    private var canvasBitmap: Bitmap?

    /**
     * 底图的绘制画布
     */
    private var bitmapCanvas: Canvas?

    /**
     * 画布的原图坐标系
     */
    private var srcRect: Rect

    /**
     * 原图的区域
     */
    private var pictureRect: Rect

    /**
     * 画布的目标坐标系
     */
    private var dstRect: Rect

    /**
     * 蒙版画笔
     */
    private val maskPaint: Paint

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    /**
     * 构造函数
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    init {
        // The base layer is a square of the configured canvas size; srcRect covers all of it, so
        // onDraw stretches it to the view whatever the view's size.
        val canvasSize = AppSettings.instance.canvasSize
        canvasBitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888)
        bitmapCanvas = Canvas(canvasBitmap)
        srcRect = Rect(0, 0, canvasSize, canvasSize)
        // pictureRect is reset to the decoded picture's own size later, so the original picture is
        // stretched to the view as well.
        pictureRect = Rect(0, 0, canvasSize, canvasSize)
        dstRect = Rect()
        maskPaint = Paint()
        maskPaint.color = Color.BLACK
        // DST_IN keeps mask pixels only where the drawn source is opaque; playback draws a region
        // bitmap with this paint to cut strokes down to that region, and the bucket ripple briefly
        // swaps it to SRC_IN.
        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }

    /**
     * 加载Id为id的涂色记录
     *
     * @param id 指定的涂色记录
     */
    fun loadRecord(id: Long): Boolean {
        // 数据
        record = WorkRepository().loadWork(id)
        // A missing work leaves actions null, so the check below returns false; chartlets may stay
        // null and are then skipped during playback.
        actions = record?.actions
        chartlets = record?.chartlets
        if (actions == null) {
            return false
        }
        // 如果是根据矢量模板绘制的工作，需要加载模板
        if (record!!.hasSvgContent) {
            // A vector work whose template picture cannot be loaded also makes the load fail.
            val picture = PictureRepository().loadPicture(record!!.pictureId) ?: return false
            // 渲染模版部分
            val renderer = SvgPathParser(context, picture.content)
            renderer.drawPaths(Color.BLACK, overlayCanvas)
        }
        // 加载蒙版
        val loadingDialog = LoadingDialog(context)
        loadingDialog.show()
        // Decoding the mask file runs on the executor while the dialog is shown; post hands the
        // rest back to the main thread, which dismisses the dialog and starts the playback thread.
        val loadTask = Runnable {
            val maskBitmap = BitmapFactory.decodeFile(record?.maskPath)
            maskBitmap?.let {
                // If the mask is missing or cannot be decoded, areaHelper keeps its previous
                // value; when that is null, bucket and area-controlled actions are skipped during
                // playback.
                areaHelper = RegionLabeler(it, record == null || !record!!.hasSvgContent)
            }

            post {
                loadingDialog.dismiss()
                startPlayback()
            }
        }
        TaskExecutor.executePrimary(PriorityTask(5, loadTask))
        // This runs on the main thread before the posted callback can, so startPlayback and the
        // eraser color always see this work's background color.
        backgroundColor = if (record!!.isDarkBackground) Color.BLACK else Color.WHITE
        return true
    }


    /**
     * 开始播放
     */
    fun startPlayback() {
        // Only one playback thread runs at a time; calling again while it is alive does nothing.
        if (drawThread?.isAlive == true) {
            return
        }
        canvasBitmap ?: return
        // The overlay is created at the base layer's size, and again after recycleBitmaps has
        // released it, so a replay gets a fresh overlay.
        overlayBitmap ?: run {
            overlayBitmap = Bitmap.createBitmap(canvasBitmap!!.width, canvasBitmap!!.height, Bitmap.Config.ARGB_8888)
            overlayCanvas = Canvas(overlayBitmap)
        }
        drawThread = Thread(Runnable run@{
            // 清空画布
            overlayAlpha = 0
            // Both layers are cleared and the picture fade reset, so every replay begins from an
            // empty canvas.
            overlayCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            bitmapCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            // lastTime is the time of the last refresh; starting at 0 makes the first deltaTime
            // strongly negative, so the first frame is not slept on.
            var lastTime = 0L

            // 如果是矢量模板，每次播放都要重新加载模板
            var svg: SVG? = null
            // The template is redrawn onto the freshly cleared overlay, which onDraw puts above
            // the base-layer fills.
            if (record!!.hasSvgContent) {
                // 加载矢量图
                PictureRepository().loadPicture(record!!.pictureId)?.content?.let {
                    val drawer = SvgPathParser(context, it)
                    drawer.drawPaths(Color.BLACK, overlayCanvas)
                    // 检查线程是否被正常中断了
                    if (drawThread?.isInterrupted == true) {
                        recycleBitmaps()
                        return@run
                    }
                    postInvalidate()
                    SystemClock.sleep(20)
                }
            }


            // Actions are replayed in order; each is a bucket fill, a gesture line, or a stroke
            // from any other brush, and each branch ends with its own refresh.
            for (action in this@PlayView.actions!!) {
                // 油漆桶
                if (action.brushName == PenEnum.Bucket.clsName) {
                    val firstPoint = action.points[0]
                    // cropRegion gives the filled region as a bitmap plus its offset on the
                    // canvas; when it returns nothing, the action is skipped.
                    val bitmap = areaHelper?.cropRegion(firstPoint.x.toInt(), firstPoint.y.toInt(), action.color) ?: continue
                    // r1 and r2 are the farthest horizontal and vertical distances from the tap to
                    // the region's box. Example: box x = 100, width 200, tap x = 150 gives r1 =
                    // max(50, 150) = 150; with r2 = 80 the diagonal is 170 and finalR = 510.
                    var r1 = max(firstPoint.x - bitmap.x, bitmap.x + bitmap.bitmap.width - firstPoint.x)
                    var r2 = max(firstPoint.y - bitmap.y, bitmap.y + bitmap.bitmap.height - firstPoint.y)
                    val finalR = 3 * sqrt((r1 * r1 + r2 * r2).toDouble()).toFloat()

                    val bgPaint = Paint()
                    bgPaint.style = Paint.Style.FILL
                    bgPaint.color = Color.BLACK

                    // The ripple shape is parsed from resources once per playback and reused by
                    // later bucket actions.
                    if (svg == null) {
                        svg = SVG.getFromResource(resources, R.raw.ripple)
                    }

                    val drawRect = Rect(bitmap.x.toInt(), bitmap.y.toInt(), bitmap.x.toInt() + bitmap.bitmap.width, bitmap.y.toInt() + bitmap.bitmap.height)
                    // Scaling by progress * finalR / view-box width makes the ripple's drawn width
                    // equal to progress * finalR.
                    val desiredPictureWidth = svg!!.documentViewBox.width()
                    // The mask is made at canvas size on first use, otherwise cleared, so an
                    // earlier fill or stroke cannot leak into this one.
                    if (maskCanvas == null) {
                        if (canvasBitmap == null) {
                            return@run
                        }
                        this@PlayView.maskBitmap = Bitmap.createBitmap(canvasBitmap!!.width, canvasBitmap!!.height, Bitmap.Config.ARGB_8888)
                        this@PlayView.maskCanvas = Canvas(this@PlayView.maskBitmap)
                    } else {
                        maskCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    }
                    // 波纹从0.2倍逐步扩散到最终半径
                    var progress = 0.2f
                    while (progress <= 1) {
                        val scale = progress * finalR / desiredPictureWidth
                        maskCanvas!!.save()
                        // Subtracting half the drawn width on both axes puts the ripple's center
                        // on the tap point.
                        maskCanvas!!.translate(firstPoint.x - desiredPictureWidth * scale / 2, firstPoint.y - desiredPictureWidth * scale / 2)
                        maskCanvas!!.scale(scale, scale)
                        svg.renderToCanvas(maskCanvas)
                        maskCanvas!!.restore()
                        // With SRC_IN the region bitmap lands only where the ripple is, so the
                        // mask becomes the region's fill limited to the ripple; DST_IN is restored
                        // for the stroke branch.
                        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                        maskCanvas!!.drawBitmap(bitmap.bitmap, bitmap.x, bitmap.y, maskPaint)
                        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                        // Only the region's box is copied onto the base layer, leaving the rest of
                        // the canvas untouched; each step draws a larger ripple over the last.
                        bitmapCanvas?.drawBitmap(maskBitmap, drawRect, drawRect, null)
                        progress += 0.2f
                        val currentTime = System.currentTimeMillis()
                        // deltaTime is what remains of a 20 ms frame since the last refresh; a
                        // positive value is slept off, while a late frame goes straight on.
                        val deltaTime = lastTime + 20 - currentTime
                        // 检查线程是否被正常中断了
                        if (drawThread?.isInterrupted == true) {
                            recycleBitmaps()
                            return@run
                        }
                        postInvalidate()
                        if (deltaTime > 0) {
                            SystemClock.sleep(deltaTime)
                        }
                        lastTime = currentTime
                    }
                    continue
                }
                // 快速画笔
                if (action.brushName == PenEnum.GestureLine.clsName ||
                    action.brushName == PenEnum.GlowGestureLine.clsName) {
                    // Gesture brushes draw the recognized shape rather than the points; when no
                    // shape is recognized nothing is drawn, but the frame still refreshes.
                    val brush = BrushLoader.createBrush(context, action.brushName) ?: continue
                    val shapeResult = ShapeRecognizer.recognize(action.points)
                    brush.setColor(action.color)
                    if (shapeResult != null) {
                        if (brush is GestureLineBrush) {
                            brush.drawGesturePath(shapeResult, overlayCanvas)
                        } else if (brush is GlowGestureLineBrush) {
                            brush.drawGlowPath(shapeResult, overlayCanvas)
                        }
                    }
                    val currentTime = System.currentTimeMillis()
                    val deltaTime = lastTime + 20 - currentTime
                    // 检查线程是否被正常中断了
                    if (drawThread?.isInterrupted == true) {
                        recycleBitmaps()
                        return@run
                    }
                    postInvalidate()
                    if (deltaTime > 0) {
                        SystemClock.sleep(deltaTime)
                    }
                    lastTime = currentTime
                    continue
                }
                // 其他画笔
                val brush = BrushLoader.createBrush(context, action.brushName) ?: continue

                val isEraser = brush is EraserBrush
                // 橡皮需要将颜色置为背景色
                if (isEraser) {
                    (brush as EraserBrush).setBrushColor(backgroundColor)
                    // The eraser paints in the background color and at the scale recorded with the
                    // action.
                    brush.setScale(action.scale)
                }
                brush.setColor(action.color)

                val isPathSmooth = brush is PathSmoothBrush
                // Line brushes draw on the overlay and others on the base layer; area-controlled
                // and line-eraser strokes go to the mask instead.
                var targetCanvas = if (action.isLineBrush) this@PlayView.overlayCanvas else bitmapCanvas
                // 区域控制或线性橡皮才需要蒙版
                var area: PosBitmap? = null
                var areaRect: Rect? = null

                // A mask is needed only when a stroke must be clipped to a region, or when a line
                // eraser must cut the overlay.
                if (action.areaCtrl || (action.isLineBrush && isEraser)) {
                    if (action.areaCtrl) {
                        val firstPoint = action.points[0]
                        if (areaHelper == null) {
                            continue
                        }
                        // The region is looked up under the stroke's first point; a null or 0
                        // label means no region, and the action is skipped.
                        val label = areaHelper?.getLabel(firstPoint.x.toInt(), firstPoint.y.toInt())
                        if (label == null || label == 0.toShort()) {
                            continue
                        }
                        area = areaHelper?.cropLabel(label)
                        if (area == null) {
                            continue
                        }
                        // areaRect is the region's box on the canvas; only this part of the mask
                        // is copied to the base layer.
                        areaRect = Rect(area.x.toInt(), area.y.toInt(), area.x.toInt() + area.bitmap.width, area.y.toInt() + area.bitmap.height)
                    }
                    // 没有蒙版则生成，否则清空蒙版
                    if (this@PlayView.maskCanvas == null) {
                        if (canvasBitmap == null) {
                            return@run
                        }
                        this@PlayView.maskBitmap = Bitmap.createBitmap(canvasBitmap!!.width, canvasBitmap!!.height, Bitmap.Config.ARGB_8888)
                        this@PlayView.maskCanvas = Canvas(this@PlayView.maskBitmap)
                    } else {
                        this@PlayView.maskCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    }
                }


                // 控制绘图频率等于50帧每秒
                var unDrawCount = 0
                for (point in action.points) {
                    // Path-smooth brushes draw straight onto the overlay, even for area-controlled
                    // actions, and skip the finish step after the loop.
                    if (isPathSmooth) {
                        (brush as PathSmoothBrush).drawSegment(overlayCanvas, point)
                    } else {
                        brush.addPoint(point)
                        if (action.areaCtrl) {
                            brush.draw(maskCanvas)
                        } else if (isEraser && action.isLineBrush) {
                            brush.draw(maskCanvas)
                        } else {
                            brush.draw(targetCanvas)
                        }
                    }

                    unDrawCount++
                    val currentTime = System.currentTimeMillis()
                    val deltaTime = lastTime + 20 - currentTime
                    // 累计的点数足够或到了绘制时间才刷新
                    val needDrawCount = if (isPathSmooth) stepCount * 3 else stepCount
                    // A refresh happens after needDrawCount points, or whenever fewer than 20 ms
                    // have passed since the last one, and then sleeps the rest. Example: last
                    // refresh at 1000, now 1005, deltaTime = 15, so it refreshes and sleeps 15 ms.
                    if (unDrawCount >= needDrawCount || deltaTime > 0) {
                        unDrawCount = 0
                        if (action.areaCtrl) {
                            // Drawing the region bitmap with DST_IN keeps only stroke pixels
                            // inside the region before the region's box is copied to the base.
                            this@PlayView.maskCanvas?.drawBitmap(area!!.bitmap, area.x, area.y, maskPaint)
                            bitmapCanvas?.drawBitmap(maskBitmap, areaRect, areaRect, null)
                        }
                        if (isEraser && action.isLineBrush) {
                            val paint = Paint()
                            // DST_OUT clears overlay pixels wherever the mask has ink; the mask is
                            // then cleared so the same ink is not cut twice.
                            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                            this@PlayView.overlayCanvas?.drawBitmap(maskBitmap, 0f, 0f, paint)
                            this@PlayView.maskCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        }
                        // 检查线程是否被正常中断了
                        if (drawThread?.isInterrupted == true) {
                            recycleBitmaps()
                            return@run
                        }
                        this@PlayView.postInvalidate()
                        if (deltaTime > 0) {
                            SystemClock.sleep(deltaTime)
                        }
                        lastTime = currentTime
                    }
                }
                if (!isPathSmooth) {
                    // finish lets the brush complete the stroke, and one last draw sends it to the
                    // same target the point loop used; the area mask is clipped and copied once
                    // more.
                    brush.finish()
                    if (action.areaCtrl) {
                        brush.draw(this@PlayView.maskCanvas)
                        this@PlayView.maskCanvas?.drawBitmap(area!!.bitmap, area.x, area.y, maskPaint)
                        bitmapCanvas?.drawBitmap(maskBitmap, areaRect, areaRect, null)
                    } else if (isEraser && action.isLineBrush) {
                        brush.draw(maskCanvas)
                    } else {
                        brush.draw(targetCanvas)
                    }
                }
                // The line eraser's final ink is cut from the overlay only after the last draw
                // above.
                if (isEraser && action.isLineBrush) {
                    val paint = Paint()
                    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                    overlayCanvas?.drawBitmap(maskBitmap, 0f, 0f, paint)
                    maskCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                }

                // Every action ends with a refresh and frame wait, even when its last point
                // already caused one.
                val currentTime = System.currentTimeMillis()
                val deltaTime = lastTime + 20 - currentTime
                // 检查线程是否被正常中断了
                if (this@PlayView.drawThread?.isInterrupted == true) {
                    recycleBitmaps()
                    return@run
                }
                this@PlayView.postInvalidate()
                if (deltaTime > 0) {
                    SystemClock.sleep(deltaTime)
                }
                lastTime = currentTime
            }


            // 绘制贴图
            if (chartlets != null && chartlets!!.isNotEmpty()) {
                for (i in 0 until chartlets!!.size) {
                    // A sticker whose resource index is not found is skipped.
                    val resId = ChartletDataEnum.findResId(chartlets!![i].resIndex) ?: continue
                    // 恢复贴图
                    val resBitmap = BitmapFactory.decodeResource(resources, resId)
                    // A new Random from the same seed yields the same numbers, so each sticker
                    // gets the same size and rotation in every replay.
                    val seed = chartlets!![i].time
                    val chartletX = chartlets!![i].x
                    val chartletY = chartlets!![i].y
                    // 缩放系数，大小在0.8-2.0之间
                    val factor = (0.4f + 0.6f * Random(seed).nextFloat()) * 2
                    // 贴图要放进一个正方形中，以贴图宽高形成的斜边作为正方形的直径，贴图绕自身中心点旋转后，最多能够达到这么大的尺寸
                    val length = (factor * sqrt((resBitmap.width * resBitmap.width + resBitmap.height * resBitmap.height).toDouble())).toInt()
                    // factor = (0.4 + 0.6 * r) * 2 lies between 0.8 and 2.0; the square's side is
                    // factor times the image diagonal, so the image fits at any rotation. Example:
                    // a 30 x 40 image has diagonal 50, and with factor 1.0 the square is 50
                    // pixels.
                    val chartletBitmap = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(chartletBitmap)
                    // Anti-aliasing and bitmap filtering are turned on for everything drawn into
                    // the square, smoothing rotated and scaled edges.
                    canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                    canvas.save()
                    // 随机旋转-60~60度
                    val degrees = -60.0f + Random(seed).nextInt(120)
                    // The angle is -60 plus a value from 0 to 119, giving -60 to 59 degrees about
                    // the square's center.
                    canvas.rotate(degrees, chartletBitmap.width / 2.0f, chartletBitmap.height / 2.0f)
                    // 按缩放系数缩放
                    canvas.scale(factor, factor, chartletBitmap.width / 2.0f, chartletBitmap.height / 2.0f)
                    val matrix = Matrix()
                    // The translation centers the unscaled image in the square, so the rotation
                    // and scale set above act about the image's own center.
                    matrix.setTranslate((chartletBitmap.width - resBitmap.width) / 2.0f, (chartletBitmap.height - resBitmap.height) / 2.0f)
                    val chartletPaint = Paint()
                    chartletPaint.isAntiAlias = true
                    canvas.drawBitmap(resBitmap, matrix, chartletPaint)
                    canvas.restore()
                    // The square is centered on the sticker's recorded point.
                    overlayCanvas?.drawBitmap(chartletBitmap, chartletX - chartletBitmap.width / 2, chartletY - chartletBitmap.height / 2, null)
                    // 检查线程是否被正常中断了
                    if (drawThread?.isInterrupted == true) {
                        recycleBitmaps()
                        return@run
                    }
                    postInvalidate()
                    SystemClock.sleep(20)
                }
            }

            // The original picture is decoded once and kept until recycleBitmaps frees it; without
            // a path or a decodable file, the playback ends here without the fade.
            if (pictureBitmap == null) {
                if (record?.picturePath == null) {
                    return@run
                }
                pictureBitmap = BitmapFactory.decodeFile(record?.picturePath) ?: return@run
                pictureRect.set(0, 0, pictureBitmap!!.width, pictureBitmap!!.height)
            }
            // 由于是原图盖在工作战绩上面，所以要用递增的alpha绘制才有逐渐显示的效果
            for (alpha in 1..16) {
                // overlayAlpha runs 15, 31, ... 255 over 16 frames about 20 ms apart, so the
                // picture fades in over the base layer and ends fully opaque.
                overlayAlpha = alpha * 16 - 1
                // 检查线程是否被正常中断了
                if (drawThread?.isInterrupted == true) {
                    recycleBitmaps()
                    return@run
                }
                postInvalidate()
                SystemClock.sleep(20)
            }
        })
        drawThread?.start()
    }


    // Synchronized with recycleBitmaps, so a stopped playback never recycles a layer mid-draw.
    @Synchronized
    override fun onDraw(canvas: Canvas?) {
        // 背景色
        canvasBitmap ?: return
        // Layers are stacked bottom to top: background color, base layer, original picture at
        // overlayAlpha, then the overlay; each is stretched to the view size.
        canvas?.drawColor(backgroundColor)
        dstRect.set(0, 0, canvas?.width ?: 0, canvas?.height ?: 0)
        canvas?.drawBitmap(canvasBitmap, this.srcRect, dstRect, null)
        // An alpha of 0 means the fade has not started, so the picture is not drawn.
        if (overlayAlpha != 0 && pictureBitmap != null) {
            val paint = Paint()
            paint.alpha = overlayAlpha
            canvas?.drawBitmap(pictureBitmap, pictureRect, dstRect, paint)
        }
        // After recycleBitmaps the overlay is null and its content is already stamped into the
        // base, so only the base shows.
        overlayBitmap?.let {
            canvas?.drawBitmap(it, srcRect, dstRect, null)
        }

        // 绘制水印
        val wmLeft = (canvas?.width ?: width) - watermark.width.toFloat() - wmPadding
        val wmTop = (canvas?.height ?: height) - watermark.height.toFloat() - wmPadding
        if (!AppSettings.instance.isStickerEnabled) canvas?.drawBitmap(watermark, wmLeft, wmTop, null)
    }


    /**
     * 如果正在播放则停止
     */
    fun stopPlayback() {
        // Only the interrupt flag is set; the thread notices it at its next check and runs
        // recycleBitmaps itself.
        drawThread?.interrupt()
    }

    /**
     * 释放资源
     */
    fun release() {
        stopPlayback()
        // The thread stops at its next frame; it is waited for so it never draws on a recycled
        // bitmap.
        drawThread?.join()
        // The base bitmap is recycled here, the other layers in recycleBitmaps, which a playback
        // that ran to its end never reached.
        if (canvasBitmap != null && !canvasBitmap!!.isRecycled) {
            canvasBitmap?.recycle()
        }
        bitmapCanvas = null
        canvasBitmap = null
        // With the base layer already gone, the overlay stamp in recycleBitmaps has no canvas to
        // draw on.
        recycleBitmaps()
    }

    /**
     * 回收位图资源
     */
    @Synchronized
    private fun recycleBitmaps() {
        // 结束的时候把整个图印到底层上
        bitmapCanvas?.drawBitmap(overlayBitmap, 0f, 0f, null)
        // The overlay is first stamped onto the base, so the stopped frame stays visible once the
        // overlay is gone; the canvases are then dropped, and startPlayback and the thread
        // recreate them when needed.
        this@PlayView.maskCanvas = null
        this@PlayView.overlayCanvas = null
        // 回收位图
        try {
            overlayBitmap?.recycle()
            maskBitmap?.recycle()
            pictureBitmap?.recycle()
        } catch (e: Exception) {
        }

        // Nulling the fields lets onDraw and the next playback treat these layers as absent.
        this@PlayView.overlayBitmap = null
        pictureBitmap = null
        maskBitmap = null
    }
}
