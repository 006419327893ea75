/*
 * Turns a saved drawing's recorded actions back into a square video. loadRecord pulls the work,
 * its actions and its stickers, and exportVideo replays them on a worker thread onto offscreen
 * bitmaps, encoding frames as it goes. Line strokes build up in one bitmap, fills and other
 * strokes go into an overlay bitmap beneath it, and a scratch bitmap masks ripples, region-limited
 * strokes and eraser strokes before they are merged. Each encoded frame stacks the background
 * color, the overlay, the line layer and, unless stickers are enabled, a watermark. Progress in
 * thousandths, cancellation and completion reach the listener through a Handler on the exporter's
 * creating thread, and loadRecord must succeed before exportVideo or nothing is exported.
 */
package com.learn.draw.sub.export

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
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Message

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
import com.learn.draw.sub.util.BrushLoader
import com.learn.draw.sub.util.ShapeRecognizer
import com.learn.draw.sub.util.VideoEncoder
import com.learn.draw.sub.widget.ChartletDataEnum
import com.learn.draw.sub.widget.PenEnum

import java.io.File
import java.util.Random
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Replays a saved work's actions onto offscreen bitmaps and encodes the frames through
 * VideoEncoder on a worker thread. Progress, cancel and finish are reported via ProgressHandler.
 */
class DrawVideoExporter(val context: Context) {

    /**
     * Set by loadRecord. The worker dereferences it with !!, which holds because exportVideo only
     * starts when the actions read from this work were found.
     */
    private var work : Work? = null
    /**
     * Set from outside before exporting. While it is null, bucket fills produce no frames and
     * area-limited strokes are skipped entirely, since both need a region crop from it.
     */
    var regionMap: RegionLabeler? = null
    /** 작업 배경색: dark→불투명 검정, light→불투명 흰색 */
    private var backgroundColor: Int = Color.BLACK
    
    /**
     * Recorded actions in replay order; stays null until loadRecord finds a work with actions.
     */
    private var actions : ArrayList<Action>? = null
    /**
     * Stickers of the loaded work, drawn onto the line layer after all actions and counted as one
     * progress step each.
     */
    private var chartlets: ArrayList<ChartletData>? = null

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates the exporter, and listener callbacks run there; that thread must have a looper.
     */
    private val handler = ProgressHandler()
    /**
     * Thread of the current export. cancel interrupts it, and the worker polls its own interrupt
     * flag through this field.
     */
    private var worker : Thread? = null
    var listener : ExportListener? = null

    /**
     * Returns false when the work or its action list is missing; backgroundColor then keeps its
     * previous value and exportVideo does nothing. Stickers may still be null on success.
     */
    fun loadRecord(workId: Long): Boolean {
        work = WorkRepository().loadWork(workId)
        actions = work?.actions
        chartlets = work?.chartlets
        if(actions == null)
            return false
        backgroundColor = if (work!!.isDarkBackground()) Color.BLACK else Color.WHITE
        return true
    }

    /**
     * Writes to path plus a .temp suffix and renames it to path only after the encoder finishes
     * without an interrupt, so only a completed export puts a file at path. Returns at once, with
     * no listener call, if no actions were loaded.
     */
    fun exportVideo(path : String) {
        // Local snapshot: the worker iterates this list, so reassigning the field during an export
        // does not change what is replayed.
        var actions = this.actions ?: return
        
        worker = Thread {
            val tempPath = "$path.temp"
            val file = File(tempPath)
            if(!file.parentFile.exists()) 
                file.parentFile.mkdirs()

            // Progress denominator: one step per recorded point, one per sticker and 36 for the
            // closing frames. The picture outline and bucket fills adjust it later as they emit
            // frames.
            var totalActions = 0
            actions.forEach {
                totalActions += it.points.size
            }
            // 贴纸加入总进度计算
            chartlets?.takeIf { it.isNotEmpty() }?.let {
                totalActions += it.size
            }
            // room for the closing frames
            totalActions += 36
            // finishedAction counts the same units as totalActions. percentIndex holds the last
            // per-mille value sent, so a message goes out only when the value changes. The closing
            // loop emits 37 frames against the 36 reserved, and the handler clamps anything above
            // 1000.
            var finishedAction = 0
            var percentIndex = 0

            // Frames are square and sized from the canvas size setting, the same value isSupported
            // uses when probing the encoder.
            val frameSize: Int = AppSettings.instance.canvasSize
            // frameBitmap is the line layer and sits above the overlay in every frame.
            // overlayBitmap and eraseBitmap are created lazily the first time an action needs
            // them.
            val frameBitmap = Bitmap.createBitmap(frameSize, frameSize, Bitmap.Config.ARGB_8888)
            val frameCanvas = Canvas(frameBitmap)
            var overlayCanvas: Canvas? = null
            var overlayBitmap: Bitmap? = null
            var eraseBitmap: Bitmap? = null
            var eraseCanvas: Canvas? = null
            // Ripple artwork, loaded on the first bucket fill and reused afterwards.
            var ripple: SVG? = null

            val watermark = BitmapFactory.decodeResource(context.resources, R.drawable.ic_watermaker)
            val margin = context.resources.getDimensionPixelSize(R.dimen.dimen_6dp)
            // Bottom-right corner, with the margin on both sides. For example, a 1080 canvas, a
            // 120x40 watermark and an 18 margin give left 942 and top 1022.
            val watermarkLeft = (frameSize - watermark.width - margin).toFloat()
            val watermarkTop = (frameSize - watermark.height - margin).toFloat()

            // Shared clipping paint. With DST_IN, drawing a region bitmap over the scratch canvas
            // keeps scratch pixels only where the region is opaque; the bucket branch switches it
            // to SRC_IN and back.
            val xoPaint = Paint()
            xoPaint.color = Color.BLACK
            xoPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

            // a work based on a picture draws the picture outline first
            if(work!!.usesPicture()) {
                // If the picture record cannot be loaded, the thread ends here, before an encoder
                // exists and without sending any handler message.
                val picture = PictureRepository().loadPicture(work!!.pictureId) ?: return@Thread
                val svg = SvgPathParser(context, picture.content)
                svg.drawPaths(Color.BLACK, frameCanvas)
            }

            // The encoder writes to the temporary path. Every frame below follows beginFrame, draw
            // the layers bottom to top, endFrame.
            val encoder: VideoEncoder = VideoEncoder.create(tempPath, frameSize, frameSize)
            
            // first frame: the picture outline alone
            if(work!!.usesPicture()) {
                // The outline is drawn onto the line layer again here, on top of what the block
                // above drew.
                val picture = PictureRepository().loadPicture(work!!.pictureId)
                picture?.content?.let {
                    val svg = SvgPathParser(context, it)
                    svg.drawPaths(Color.BLACK, frameCanvas)
                    // The outline frame adds one step to both counters, so finishedAction starts
                    // at 1. With 199 steps reserved the total becomes 200, and the first progress
                    // message is 1000 / 200 = 5.
                    totalActions++
                    val canvas = encoder.beginFrame()
                    canvas.drawColor(backgroundColor)
                    canvas.drawBitmap(frameBitmap, 0f, 0f, null)
                    if (!AppSettings.instance.isStickerEnabled) {
                        canvas.drawBitmap(watermark, watermarkLeft, watermarkTop, null)
                    }
                    encoder.endFrame(canvas)

                    finishedAction = 1
                    percentIndex = 1000 / totalActions
                    if(percentIndex != 0) handler.sendEmptyMessage(percentIndex)
                }
            }
            
            // Replays actions in recorded order. Actions whose brush or region cannot be resolved
            // are skipped without frames or progress.
            for(index in 0 until actions.size) {
                val action = actions[index]

                // bucket fill: the filled region is revealed by a growing ripple
                if(action.brushName == PenEnum.Bucket.clsName) {
                    // Only the first point matters: it picks the region and is the ripple's
                    // center.
                    val pt = action.points[0]
                    // cropRegion yields the filled region as a bitmap with its offset. Null means
                    // there is nothing to fill, and the action is skipped.
                    val cropped = regionMap?.cropRegion(pt.x.toInt(), pt.y.toInt(), action.color)
                    if(cropped != null) {
                        if(overlayBitmap == null) {
                            overlayBitmap = Bitmap.createBitmap(frameSize, frameSize, Bitmap.Config.ARGB_8888)
                            overlayCanvas = Canvas(overlayBitmap!!)
                        }
                        if(ripple == null) {
                            ripple = SVG.getFromResource(context.resources, R.raw.ripple)
                        }
                        // Largest horizontal and vertical distances from the tap to the crop's
                        // edges. Their hypotenuse is the distance to the farthest corner, tripled
                        // as the ripple's final width. For example, crop x 100, width 200 and tap
                        // x 150 give 150; crop y 0, height 80 and tap y 20 give 60; so destW is
                        // about 161.6 * 3 = 484.7.
                        val maxSpace1 = max(pt.x - cropped.x, cropped.x + cropped.bitmap.width - pt.x)
                        val maxSpace2 = max(pt.y - cropped.y, cropped.y + cropped.bitmap.height - pt.y)
                        val destW = sqrt((maxSpace1 * maxSpace1 + maxSpace2 * maxSpace2).toDouble())
                            .toFloat() * 3f
                        val xorPaint = Paint()
                        xorPaint.style = Paint.Style.FILL
                        xorPaint.color = Color.BLACK
                        // Bounding box of the region in canvas coordinates. It is used as both
                        // source and destination, so only that box is copied onto the overlay.
                        val dstRect = Rect(cropped.x.toInt(),cropped.y.toInt(),
                            cropped.x.toInt() + cropped.bitmap.width,
                            cropped.y.toInt() + cropped.bitmap.height
                        )
                        // Ripple width in its own units; dividing by it turns a target width into
                        // a scale factor.
                        val svgW = ripple!!.documentViewBox.width()

                        // The ripple starts at a fifth of destW and grows by a tenth per frame
                        // until it passes full size.
                        var enlarge = 0.2f
                        // The scratch bitmap is shared across actions, so an existing one is
                        // cleared first.
                        if (eraseCanvas == null) {
                            eraseBitmap = Bitmap.createBitmap(frameBitmap.width, frameBitmap.height, Bitmap.Config.ARGB_8888)
                            eraseCanvas = Canvas(eraseBitmap!!)
                        } else {
                            eraseCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        }

                        // The fill's single point was counted in the total. It is removed here,
                        // and each ripple frame below adds one step to both counters, so the total
                        // follows the frames actually emitted.
                        totalActions--
                        while(enlarge <= 1) {
                            // Scales the ripple to enlarge * destW wide and offsets it by half
                            // that width on both axes around the tap point.
                            val scale = enlarge * destW / svgW
                            eraseCanvas.save()
                            eraseCanvas.translate(pt.x - svgW * scale / 2, pt.y - svgW * scale / 2)
                            eraseCanvas.scale(scale, scale)
                            ripple.renderToCanvas(eraseCanvas)
                            eraseCanvas.restore()
                            // clip the ripple to the filled region
                            xoPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                            // The region bitmap replaces scratch pixels wherever the ripple has
                            // drawn, leaving the region's pixels in the ripple's shape. The paint
                            // is then restored to DST_IN for the other branches.
                            eraseCanvas.drawBitmap(cropped.bitmap, cropped.x, cropped.y, xoPaint)
                            xoPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                            // The scratch is not cleared inside the loop, so each larger ripple
                            // adds to the earlier ones and the overlay receives a growing copy of
                            // the filled region.
                            overlayCanvas!!.drawBitmap(eraseBitmap!!, dstRect, dstRect, null)
                            enlarge+=0.1f
                            finishedAction++
                            totalActions++
                            val canvas = encoder.beginFrame()
                            canvas.drawColor(backgroundColor)
                            if(overlayBitmap != null) {
                                canvas.drawBitmap(overlayBitmap, 0f, 0f, null)
                            }
                            canvas.drawBitmap(frameBitmap, 0f, 0f, null)
                            if (!AppSettings.instance.isStickerEnabled) {
                                canvas.drawBitmap(watermark, watermarkLeft, watermarkTop, null)
                            }
                            encoder.endFrame(canvas)

                            val percent = 1000 * finishedAction / totalActions
                            if (percent != percentIndex) {
                                handler.sendEmptyMessage(percent)
                                percentIndex = percent
                            }
                        }
                    }
                    // Bucket actions never reach the brush branches, whether or not a region was
                    // found.
                    continue
                }

                // Gesture brushes replace the stroke with a recognized shape and emit one frame
                // per action, not one per point.
                val isGestureBrush = action.brushName == PenEnum.GestureLine.clsName ||
                        action.brushName == PenEnum.GlowGestureLine.clsName
                if (isGestureBrush) {
                    // An unknown brush name skips the action without a frame or progress.
                    val brush = BrushLoader.createBrush(context, action.brushName) ?: continue
                    // When no shape is recognized, nothing is drawn, yet the frame and the
                    // progress for the action are still emitted.
                    val shape = ShapeRecognizer.recognize(action.points)

                    brush.setColor(action.color)
                    if (shape != null) {
                        if (brush is GestureLineBrush) brush.drawGesturePath(shape, frameCanvas)
                        else if (brush is GlowGestureLineBrush) brush.drawGlowPath(shape, frameCanvas)
                    }
                    // All of the gesture's points count as done at once.
                    finishedAction += action.points.size
                    // stop if the export was cancelled
                    if (worker!!.isInterrupted) {
                        // The encoder is finished to release it, the partial temp file is deleted
                        // and the cancel code is posted.
                        encoder.finish()
                        file.delete()
                        handler.sendEmptyMessage(HANDLER_CODE_CANCELED)
                        return@Thread
                    }
                    val canvas = encoder.beginFrame()
                    canvas.drawColor(backgroundColor)
                    if(overlayBitmap != null) {
                        canvas.drawBitmap(overlayBitmap, 0f, 0f, null)
                    }
                    canvas.drawBitmap(frameBitmap, 0f, 0f, null)
                    if (!AppSettings.instance.isStickerEnabled) {
                        canvas.drawBitmap(watermark, watermarkLeft, watermarkTop, null)
                    }
                    encoder.endFrame(canvas)

                    val percent = 1000 * finishedAction / totalActions
                    if (percent != percentIndex) {
                        handler.sendEmptyMessage(percent)
                        percentIndex = percent
                    }
                } else {
                    // Regular brushes replay point by point; a null brush leaves the action out
                    // without frames.
                    val brush = BrushLoader.createBrush(context, action.brushName)
                    if (brush != null) {
                        // Erasers paint with the background color at the recorded scale.
                        val isErase = brush is EraserBrush
                        if (brush is EraserBrush) {
                            brush.setBrushColor(backgroundColor)
                            brush.setScale(action.scale)
                        }
                        val isPathBrush = brush is PathSmoothBrush
                        brush.setColor(action.color)

                        // Line brushes draw onto the line layer. Other brushes draw onto the
                        // overlay, which is created on first use.
                        val targetCanvas: Canvas = if (action.isLineBrush) {
                            frameCanvas
                        } else {
                            if (overlayBitmap == null) {
                                overlayBitmap = Bitmap.createBitmap(frameSize, frameSize, Bitmap.Config.ARGB_8888)
                                overlayCanvas = Canvas(overlayBitmap!!)
                            }
                            overlayCanvas!!
                        }

                        // Area-limited actions and line erasers draw into the scratch bitmap
                        // instead, and the frame code later clips it to the region or subtracts
                        // it.
                        var eraseRegion: PosBitmap? = null
                        var eraseDstRect: Rect? = null
                        if (action.areaCtrl || (action.isLineBrush && isErase)) {
                            if (action.areaCtrl) {
                                // The first point picks the color region. Label 0, a missing
                                // region map or a missing crop skips the whole action.
                                val pt = action.points[0]
                                val colorLabel = regionMap?.getLabel(pt.x.toInt(), pt.y.toInt()) ?: 0.toShort()
                                if (colorLabel == 0.toShort()) continue
                                val cropped = regionMap?.cropLabel(colorLabel)
                                if (cropped != null) {
                                    eraseRegion = cropped
                                    eraseDstRect = Rect(
                                        cropped.x.toInt(), cropped.y.toInt(),
                                        cropped.x.toInt() + cropped.bitmap.width,
                                        cropped.y.toInt() + cropped.bitmap.height
                                    )
                                } else continue
                            }
                            // Cleared when reused, so strokes from earlier actions do not leak
                            // into this mask.
                            if (eraseCanvas == null) {
                                eraseBitmap = Bitmap.createBitmap(frameSize, frameSize, Bitmap.Config.ARGB_8888)
                                eraseCanvas = Canvas(eraseBitmap!!)
                            } else {
                                eraseCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                            }
                        }

                        val points = action.points
                        for (index in points.indices) {
                            // Smooth path brushes draw each segment straight onto the line layer,
                            // whatever the target or area setting, and are not finished
                            // afterwards.
                            if (isPathBrush) {
                                (brush as PathSmoothBrush).drawSegment(frameCanvas, points[index])
                            } else {
                                brush.addPoint(points[index])
                                // Destination per point: the scratch bitmap for area-limited or
                                // line-eraser actions, otherwise the chosen layer.
                                if (action.areaCtrl) {
                                    brush.draw(eraseCanvas!!)
                                } else if (isErase && action.isLineBrush) {
                                    brush.draw(eraseCanvas!!)
                                } else {
                                    brush.draw(targetCanvas)
                                }
                            }
                            finishedAction++
                            // stop if the export was cancelled
                            if (worker!!.isInterrupted) {
                                encoder.finish()
                                file.delete()
                                handler.sendEmptyMessage(HANDLER_CODE_CANCELED)
                                return@Thread
                            }

                            // a frame every 25 points, every 75 for smooth path brushes
                            if (finishedAction % (if (isPathBrush) 75 else 25) == 0) {
                                val canvas = encoder.beginFrame()
                                canvas.drawColor(backgroundColor)
                                if(action.areaCtrl) {
                                    // DST_IN trims the scratch strokes to the region, then the
                                    // region's bounding box is copied onto the overlay, so the
                                    // strokes appear only inside the area.
                                    eraseCanvas?.drawBitmap(eraseRegion!!.bitmap, eraseRegion.x, eraseRegion.y, xoPaint)
                                    overlayCanvas?.drawBitmap(eraseBitmap!!, eraseDstRect!!, eraseDstRect, null)
                                }
                                
                                // A line eraser subtracts the scratch alpha from the line layer
                                // with DST_OUT, then clears the scratch so the same strokes are
                                // not subtracted twice. Erasing therefore shows up only at frame
                                // points and at the action's closing frame.
                                if(isErase && action.isLineBrush) {
                                    val atopPaint = Paint()
                                    atopPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                                    frameCanvas.drawBitmap(eraseBitmap!!, 0f, 0f, atopPaint)
                                    eraseCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                                }
                                
                                if(overlayBitmap != null) {
                                    canvas.drawBitmap(overlayBitmap, 0f, 0f, null)
                                }
                                canvas.drawBitmap(frameBitmap, 0f, 0f, null)
                                if (!AppSettings.instance.isStickerEnabled) {
                                    canvas.drawBitmap(watermark, watermarkLeft, watermarkTop, null)
                                }
                                encoder.endFrame(canvas)

                            }

                            // Per-mille progress. For example, 150 of 600 steps gives 250, and it
                            // is sent only when it changes.
                            val percent = 1000 * finishedAction / totalActions
                            if (percent != percentIndex) {
                                handler.sendEmptyMessage(percent)
                                percentIndex = percent
                            }
                        }
                        // finish lets the brush complete the stroke, which is then drawn once more
                        // onto the same destination as its points.
                        if(!isPathBrush) {
                            brush.finish()
                            if (action.areaCtrl) {
                                brush.draw(eraseCanvas!!)
                            } else if (isErase && action.isLineBrush) {
                                brush.draw(eraseCanvas!!)
                            } else {
                                brush.draw(targetCanvas)
                            }
                        }
                        // closing frame of the action
                        val canvas = encoder.beginFrame()
                        // This frame repeats the area clip and the eraser subtraction, so strokes
                        // after the last periodic frame are applied. It is emitted even when the
                        // last point already produced a frame.
                        canvas.drawColor(backgroundColor)
                        if(action.areaCtrl) {
                            eraseCanvas?.drawBitmap(eraseRegion!!.bitmap, eraseRegion.x, eraseRegion.y, xoPaint)
                            overlayCanvas?.drawBitmap(eraseBitmap!!, eraseDstRect!!, eraseDstRect, null)
                        }

                        if(isErase && action.isLineBrush) {
                            val atopPaint = Paint()
                            atopPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                            frameCanvas.drawBitmap(eraseBitmap!!, 0f, 0f, atopPaint)
                            eraseCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        }

                        if(overlayBitmap != null) {
                            canvas.drawBitmap(overlayBitmap, 0f, 0f, null)
                        }
                        canvas.drawBitmap(frameBitmap, 0f, 0f, null)
                        if (!AppSettings.instance.isStickerEnabled) {
                            canvas.drawBitmap(watermark, watermarkLeft, watermarkTop, null)
                        }
                        encoder.endFrame(canvas)
                    }
                }
            }

            // 添加贴纸到视频
            chartlets?.takeIf { it.isNotEmpty() }?.let { stickers ->
                for (sticker in stickers) {
                    // Stickers with an unknown resource index are skipped, though they were
                    // counted in the total.
                    val resId = ChartletDataEnum.findResId(sticker.resIndex) ?: continue
                    val stickerBitmap = BitmapFactory.decodeResource(context.resources, resId)
                    // Seeding with the sticker's time makes its scale and angle the same on every
                    // export. Two fresh Random objects with this seed each supply the first value
                    // of the same sequence.
                    val rndSeed: Long = sticker.time
                    val x = sticker.x
                    val y = sticker.y
                    // Scale falls in [0.8, 2.0): 2 * 0.4 at the low end, just under 2 * 1.0 at the
                    // top.
                    val scale = 2.0f * (0.4f + 0.6f * Random(rndSeed).nextFloat())
                    val diagonal = sqrt((stickerBitmap.width * stickerBitmap.width + stickerBitmap.height * stickerBitmap.height).toDouble())
                    // The square's side is the scaled diagonal, so the sticker fits at any
                    // rotation. For example, a 60 by 80 sticker has diagonal 100, and at scale 1.4
                    // the square is 140 pixels.
                    val canvasSize = (scale * diagonal).toInt()

                    val tempBmp = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888)
                    val tempCanvas = Canvas(tempBmp)
                    // Adds anti-aliasing and bitmap filtering to every draw on this canvas.
                    tempCanvas.setDrawFilter(PaintFlagsDrawFilter(0,
                        Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                    tempCanvas.save()

                    // Whole degrees from -60 to 59, applied around the square's center before
                    // scaling.
                    val angle = (Random(rndSeed).nextInt(120) - 60).toFloat()
                    tempCanvas.rotate(angle, tempBmp.width / 2f, tempBmp.height / 2f)
                    tempCanvas.scale(scale, scale, tempBmp.width / 2f, tempBmp.height / 2f)
                    val matrix = Matrix()
                    // Centers the unscaled sticker in the square; the canvas transform then
                    // rotates and scales it about that center.
                    matrix.setTranslate(
                        (tempBmp.width - stickerBitmap.width) / 2f,
                        (tempBmp.height - stickerBitmap.height) / 2f)
                    val paint = Paint(); paint.isAntiAlias = true
                    tempCanvas.drawBitmap(stickerBitmap, matrix, paint)
                    tempCanvas.restore()

                    // The sticker lands centered on its recorded point and becomes part of the
                    // line layer, so later frames keep it.
                    frameCanvas.drawBitmap(tempBmp, x - tempBmp.width / 2, y - tempBmp.height / 2, null)

                    val canvas = encoder.beginFrame()
                    canvas.drawColor(backgroundColor)
                    if(overlayBitmap != null) {
                        canvas.drawBitmap(overlayBitmap, 0f, 0f, null)
                    }
                    canvas.drawBitmap(frameBitmap, 0f, 0f, null)
                    if (!AppSettings.instance.isStickerEnabled) {
                        canvas.drawBitmap(watermark, watermarkLeft, watermarkTop, null)
                    }
                    encoder.endFrame(canvas)

                    finishedAction++
                    val percent = 1000 * finishedAction / totalActions
                    if (percent != percentIndex) {
                        handler.sendEmptyMessage(percent)
                        percentIndex = percent
                    }
                }
            }

            // A background image whose path exists and decodes is shown in the closing frames.
            // Otherwise those frames repeat the background color and the overlay.
            var backgroundBitmap: Bitmap? = null
            val backgroundPath = work?.backgroundImagePath
            if(backgroundPath != null) {
                backgroundBitmap = BitmapFactory.decodeFile(backgroundPath)
            }
            val bgPaint = Paint()
            // Without an image, the 1 by 1 source rectangle is built but never used.
            val bgWidth: Int = backgroundBitmap?.width ?: 1
            val bgHeight: Int = backgroundBitmap?.height ?: 1
            val srcRect = Rect(0, 0, bgWidth, bgHeight)
            val dstRect = Rect(0, 0, frameBitmap.width, frameBitmap.height)
            // 37 closing frames; a background image fades in over the first 16
            for(index in 0..36) {
                val canvas = encoder.beginFrame()

                // During the fade, the image is drawn over the background and overlay with rising
                // alpha. From frame 16 on it is drawn opaque and covers both, leaving only the
                // line layer and watermark above it.
                if(backgroundBitmap != null) {
                    if(index < 16) {
                        canvas.drawColor(backgroundColor)
                        if(overlayBitmap != null) {
                            canvas.drawBitmap(overlayBitmap, 0f, 0f, null)
                        }
                        // alpha 15 - 255
                        bgPaint.alpha = index * 16 + 15
                        canvas.drawBitmap(backgroundBitmap, srcRect, dstRect, bgPaint)
                    } else{
                        canvas.drawBitmap(backgroundBitmap, srcRect, dstRect, null)
                    }
                } else {
                    canvas.drawColor(backgroundColor)
                    if(overlayBitmap != null) {
                        canvas.drawBitmap(overlayBitmap, 0f, 0f, null)
                    }
                }

                canvas.drawBitmap(frameBitmap, 0f, 0f, null)
                if (!AppSettings.instance.isStickerEnabled) {
                    canvas.drawBitmap(watermark, watermarkLeft, watermarkTop, null)
                }
                encoder.endFrame(canvas)

                finishedAction ++
                val percent = 1000 * finishedAction / totalActions
                if(percent != percentIndex) {
                    handler.sendEmptyMessage(percent)
                    percentIndex = percent
                }
            }


            // Final progress is posted before the encoder finishes, so the listener can see 1000
            // and still receive a cancel afterwards.
            handler.sendEmptyMessage(1000)
            encoder.finish()

            // cancelled while finishing: drop the temp file
            if(worker!!.isInterrupted) {
                file.delete()
                handler.sendEmptyMessage(HANDLER_CODE_CANCELED)
                return@Thread
            }
            file.renameTo(File(path))
            handler.sendEmptyMessage(HANDLER_CODE_FINISHED)

            // Bitmaps are recycled after the finish message, once no frame needs them; exceptions
            // here are swallowed.
            try {
                frameBitmap.recycle()
                overlayBitmap?.recycle()
                eraseBitmap?.recycle()
                backgroundBitmap?.recycle()
            } catch (e: Exception) {
            }
        }
        worker?.start()
    }

    /**
     * Only sets the interrupt flag. The worker checks it after each point, after each gesture and
     * after encoding. It then finishes the encoder, deletes the temp file and sends the cancel
     * code.
     */
    fun cancel() {
        worker?.interrupt()
    }

    private inner class ProgressHandler : Handler() {
        override fun handleMessage(msg: Message?) {
            // The two codes lie far above 1000, so they never clash with progress. Any other value
            // is progress, clamped to 1000 because the closing frames can push the count past the
            // reserved total.
            when(msg?.what) {
                HANDLER_CODE_CANCELED -> listener?.onCancelled()
                HANDLER_CODE_FINISHED -> listener?.onFinished()
                else -> if(msg != null) listener?.onProgress(min(msg.what, 1000))
            }
        }
    }

    /**
     * Callbacks arrive on the handler's thread. onFinished is called after the file is at its
     * final path, and its return value is not used here.
     */
    interface ExportListener {
        fun onCancelled()
        fun onProgress(percent: Int)
        fun onFinished(): Boolean
    }

    companion object {
        private const val HANDLER_CODE_CANCELED = 100002
        private const val HANDLER_CODE_FINISHED = 100001
        /**
         * Caches a successful probe for the whole process. Failures are not cached, so a failed
         * check probes again on the next call.
         */
        private var encoderVerified = false

        /** Checks whether an AVC encoder with a surface input can be set up at the export size. */
        fun isSupported(context: Context): Boolean {
            // MediaCodec surface input requires API 18, so older devices are always reported
            // unsupported.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                return false

            if (encoderVerified)
                return true

            var encoder: MediaCodec? = null
            try {
                val dimension = AppSettings.instance.canvasSize
                // Probe format: AVC at the export size with surface color input, 4 Mbit/s, 10
                // frames per second and a key frame every 5 seconds.
                val mediaFormat = MediaFormat.createVideoFormat("video/avc", dimension, dimension)
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 4000 * 1000)
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 10)
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5)

                encoder =
                    MediaCodec.createEncoderByType("video/avc")
                // Creating and configuring the codec and its input surface is the actual test; any
                // exception means the device cannot encode at this size. The surface is released
                // at once.
                encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                encoder.createInputSurface()?.release()
            } catch (e: Exception) {
                e.printStackTrace()

                // if exception throw, something wrong when config or create encoder.
                return false
            } finally {
                // Runs on both success and failure, so the probe never keeps a codec open.
                encoder?.release()
            }

            encoderVerified = true
            return true

        }
    }
}
