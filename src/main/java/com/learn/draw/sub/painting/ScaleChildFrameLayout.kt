/*
 * Hosts a square canvas view of the configured canvas size, a color-sampling indicator and a hint
 * image, and turns every touch on the layout into drawing input, pinch zoom and pan, or color
 * sampling. A single finger is remapped into canvas coordinates, using the offset captured at
 * ACTION_DOWN, and handed to PaintingView.handleTouch. A second finger cancels that drag and
 * starts a pinch that scales and moves the canvas within clamped bounds. showIndicator switches
 * touches into sampling mode until the next ACTION_UP. The first global layout fits and centers
 * the canvas and sets the pan bounds that pinches use.
 */
package com.learn.draw.sub.painting

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.LoadingCallback
import com.learn.draw.sub.data.Point
import com.learn.draw.sub.util.ViewUtils
import com.learn.draw.sub.view.IndicatorView
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

public class ScaleChildFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Set on ACTION_DOWN only while the indicator is shown, so ACTION_UP can tell a quick tap (200
     * ms or less) from a deliberate pick.
     */
    private var touchStartTime: Long = 0

    private val paintingView: PaintingView
    private val indicatorView: IndicatorView
    private val hintView: ImageView

    /**
     * Finger distance and canvas scale taken on the first two-finger move; later moves scale by
     * currentDistance / initialPinchDistance * initialScale.
     */
    private var initialPinchDistance = 0.0

    private var initialScale = 0f

    private var startTranslationX = 0f
    private var startTranslationY = 0f

    private var pinchCenterX = 0f
    private var pinchCenterY = 0f

    /**
     * Distance from the canvas center to the first pinch midpoint, in unscaled canvas pixels, used
     * to keep that canvas point under the fingers while scaling.
     */
    private var pinchFocusOffsetX = 0f
    private var pinchFocusOffsetY = 0f

    private var isPinching = false
    /**
     * True while single-finger events are being forwarded to paintingView; cleared when a pinch
     * takes over or the gesture ends.
     */
    private var canDrag = false
    private var longPressed = false

    /**
     * Layout-to-canvas mapping: canvasX = layoutX / scaleX + offsetX. Only refreshed on a DOWN
     * inside the canvas and in showIndicator, so it reflects the transform at that moment.
     */
    private var offsetX = 0f
    private var offsetY = 0f

    /**
     * Pan bounds for the canvas at scale 1; pinch code widens or narrows them by width * (scale -
     * 1) / 2 for the current scale.
     */
    private var minTranslationX = 0f
    private var maxTranslationX = 0f
    private var minTranslationY = 0f
    private var maxTranslationY = 0f
    public var childCenterScale = 0f
    public var childCenterTransY = 0f
    public var childCenterTransX = 0f

    private var extractionColorListener: LoadingCallback? = null

    /**
     * Limits scale to 0.72 to 6 times the screen width; for example, a 1080 px screen and a 2048
     * px canvas give about 0.38 to 3.16.
     */
    private var minScale: Float
    private var maxScale: Float

    // once a drag has been held for a while, a second finger no longer starts a pinch
    private val longPressHandler = LongPressHandler()

    init {
        minScale = context.resources.displayMetrics.widthPixels * 0.72F / AppSettings.instance.canvasSize
        maxScale = context.resources.displayMetrics.widthPixels * 6F / AppSettings.instance.canvasSize
        val size = AppSettings.instance.canvasSize
        paintingView = PaintingView(context).apply {
            id = R.id.painting_view
            layoutParams = LayoutParams(size, size)
        }
        // Reads two theme attributes: index 0 is the canvas background (transparent by default)
        // and index 1 the hint image resource. The array is recycled only after both are read.
        val typedArray = context.obtainStyledAttributes(null, intArrayOf(R.attr.canvasBg, R.attr.svgPenResId))
        paintingView.setBackgroundColor(typedArray.getColor(0, Color.TRANSPARENT))

        addView(paintingView)
        indicatorView = IndicatorView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            )
        }
        addView(indicatorView)
        indicatorView.visibility = GONE
        hintView = ImageView(context).apply {
            setImageResource(typedArray.getResourceId(1, R.drawable.hintpen_normal))
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            )
        }
        addView(hintView)
        typedArray.recycle()
        // Zero specs are UNSPECIFIED, so the hint measures to its image size; the pivot must be
        // set from that size before showHint places it.
        hintView.measure(0, 0)
        hintView.pivotX = hintView.measuredWidth / 2f
        hintView.pivotY = hintView.measuredHeight * 0.06f
        hintView.visibility = GONE
        // Provisional symmetric bounds; the first global layout replaces all four with ones based
        // on the real layout height.
        maxTranslationX = context.resources.displayMetrics.widthPixels * (1F - minScale) / 2F
        minTranslationX = -maxTranslationX
        maxTranslationY = maxTranslationX
        minTranslationY = -maxTranslationY

        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val width = resources.displayMetrics.widthPixels
                // Usable height leaves out a 36dp strip.
                val height = measuredHeight - resources.getDimensionPixelSize(R.dimen.dimen_36dp)
                // Fit scale with a 4% margin; for a 1080 x 1800 area and a 2048 canvas, scale =
                // 1080 * 0.96 / 2048 ≈ 0.506.
                val scale = min(width, height) * 0.96F / AppSettings.instance.canvasSize
                // At scale s the canvas left edge sits at tx + C/2 - sC/2. With the added width *
                // (s - 1) / 2, these bounds keep that edge at or left of (W - minScale*C)/2 and
                // the right edge at or right of (W + minScale*C)/2. At minScale the range
                // collapses to the centered translation.
                maxTranslationY = (height - minScale * AppSettings.instance.canvasSize) / 2F
                minTranslationY = -maxTranslationY + (height - AppSettings.instance.canvasSize)
                maxTranslationX = (width - minScale * AppSettings.instance.canvasSize) / 2F
                minTranslationX = -maxTranslationX + (width - AppSettings.instance.canvasSize)
                childCenterScale = scale
                // The view sits at the top-left and scales about its center, so shifting by (area
                // - canvas) / 2 centers it; for 1800 and 2048 that is -124.
                childCenterTransY = (height - AppSettings.instance.canvasSize) / 2F
                childCenterTransX = (width - AppSettings.instance.canvasSize) / 2F
                paintingView.scaleX = scale
                paintingView.scaleY = scale
                paintingView.translationY = (height - AppSettings.instance.canvasSize) / 2F
                paintingView.translationX = (width - AppSettings.instance.canvasSize) / 2F
                // Removed so the fit runs once and later layouts do not reset the user's zoom and
                // pan.
                viewTreeObserver.removeGlobalOnLayoutListener(this)
            }
        })
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (indicatorView.visibility == VISIBLE) {
                    touchStartTime = System.currentTimeMillis()
                    moveIndicator(event.x, event.y)
                } else if (ViewUtils.isTouchInside(paintingView, event)) {
                    offsetX =
                        paintingView.width / 2f - (paintingView.left + paintingView.translationX + paintingView.width / 2f) / paintingView.scaleX
                    offsetY =
                        paintingView.height / 2f - (paintingView.top + paintingView.translationY + paintingView.height / 2f) / paintingView.scaleY

                    // handleTouch's result decides whether the rest of this gesture is forwarded
                    // as a drag.
                    canDrag = paintingView.handleTouch(makeScaledEvent(event, false), event)
                }

                // A message left from an earlier gesture must not set longPressed early in this one.
                longPressHandler.removeMessages(0)
                longPressed = false
                if (canDrag) {
                    // The long press is only armed for a drag; after 2 seconds a second finger no
                    // longer turns the gesture into a pinch.
                    longPressHandler.sendEmptyMessageDelayed(0, 2000)
                }
                extractionColorListener?.setLoading(true)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (indicatorView.visibility == VISIBLE) {
                    moveIndicator(event.x, event.y)
                    return false
                }
                // Only pointers 0 and 1 drive the pinch; any further fingers are ignored.
                if (event.pointerCount > 1 && !longPressed) {
                    if (canDrag) {
                        longPressHandler.removeMessages(0)
                        // A synthetic CANCEL ends the stroke in paintingView before zooming takes
                        // over; the drag is not resumed in this gesture.
                        paintingView.handleTouch(makeScaledEvent(event, true), event)
                        canDrag = false
                    }
                    val dx = event.getX(0) - event.getX(1)
                    val dy = event.getY(0) - event.getY(1)
                    if (!isPinching) {
                        initialScale = paintingView.scaleX
                        initialPinchDistance = sqrt((dx * dx + dy * dy).toDouble())
                        pinchCenterX = (event.getX(0) + event.getX(1)) / 2
                        pinchCenterY = (event.getY(0) + event.getY(1)) / 2
                        // Converts the midpoint's distance from the on-screen canvas center into
                        // canvas pixels by dividing by the current scale.
                        pinchFocusOffsetX =
                            (pinchCenterX - (paintingView.translationX + paintingView.width / 2f + paintingView.left)) / initialScale
                        pinchFocusOffsetY =
                            (pinchCenterY - (paintingView.translationY + paintingView.height / 2f + paintingView.top)) / initialScale
                        startTranslationX = paintingView.translationX
                        startTranslationY = paintingView.translationY
                        isPinching = true
                        extractionColorListener?.hide()
                    } else {
                        // For example, fingers moving from 200 px to 300 px apart at initial scale
                        // 0.5 give 0.75.
                        var scale =
                            (sqrt((dx * dx + dy * dy).toDouble()) / initialPinchDistance).toFloat() * initialScale
                        if (scale < minScale) {
                            // Clearing isPinching makes the next move take a new baseline at the
                            // clamped scale, so pinching back reacts at once from the limit.
                            isPinching = false
                            scale = minScale
                        } else if (scale > maxScale) {
                            isPinching = false
                            scale = maxScale
                        }

                        paintingView.scaleX = scale
                        paintingView.scaleY = scale
                        val transRangeWidthAdd = paintingView.width * (scale - 1) / 2
                        // The midpoint shift pans the canvas, and focusOffset * (initialScale -
                        // scale) cancels the drift from scaling about the center. For a focus 100
                        // canvas px right of center going from scale 1 to 2, that adds -100.
                        var finalTranslationX =
                            (event.getX(0) + event.getX(1)) / 2 - pinchCenterX + startTranslationX + pinchFocusOffsetX * (initialScale - scale)
                        var finalTranslationY =
                            (event.getY(0) + event.getY(1)) / 2 - pinchCenterY + startTranslationY + pinchFocusOffsetY * (initialScale - scale)
                        finalTranslationX = min(
                            (maxTranslationX + transRangeWidthAdd).toDouble(),
                            max(finalTranslationX.toDouble(), (minTranslationX - transRangeWidthAdd).toDouble())
                        ).toFloat()
                        // The Y clamp reuses the width-based term, which holds because the canvas
                        // view is square.
                        finalTranslationY = min(
                            (maxTranslationY + transRangeWidthAdd).toDouble(),
                            max(finalTranslationY.toDouble(), (minTranslationY - transRangeWidthAdd).toDouble())
                        ).toFloat()
                        paintingView.translationX = finalTranslationX
                        paintingView.translationY = finalTranslationY
                    }
                    return true
                } else {
                    if (canDrag) {
                        paintingView.handleTouch(makeScaledEvent(event, false), event)
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                extractionColorListener?.setLoading(false)
                if (indicatorView.visibility == VISIBLE) {
                    indicatorView.visibility = GONE
                    // x and y use the offset from showIndicator; points outside the canvas return
                    // without sampling, and a quick tap only hides the indicator.
                    if (System.currentTimeMillis() - touchStartTime > 200) {
                        val x = (event.x / paintingView.scaleX + offsetX).toInt()
                        val y = (event.y / paintingView.scaleY + offsetY).toInt()
                        if (x < 0 || x >= paintingView.width || y < 0 || y >= paintingView.height) {
                            return false
                        }
                        val color: Int = paintingView.getMixedColor(x, y)
                        extractionColorListener?.setProgress(color)
                    }
                } else {
                    if (canDrag) {
                        paintingView.handleTouch(makeScaledEvent(event, false), event)
                    }
                    // The gesture state resets on up and on cancel.
                    canDrag = false
                    isPinching = false
                }
            }

            // A lifted finger ends the pinch, so the next two-finger move takes a new baseline.
            MotionEvent.ACTION_POINTER_UP -> isPinching = false

            MotionEvent.ACTION_CANCEL -> {
                if (canDrag) {
                    paintingView.handleTouch(makeScaledEvent(event, true), event)
                }
                canDrag = false
                isPinching = false
            }
        }
        return false
    }

    /**
     * Builds a single-pointer event from pointer 0 at canvas coordinates, keeping the timing and
     * meta state. With cancel set, its action becomes ACTION_CANCEL.
     */
    private fun makeScaledEvent(event: MotionEvent, cancel: Boolean): MotionEvent {
        val downTime = event.downTime
        val eventTime = event.eventTime
        val action = if (cancel) MotionEvent.ACTION_CANCEL else event.action
        val x = event.x / paintingView.scaleX + offsetX
        val y = event.y / paintingView.scaleY + offsetY
        val metaState = event.metaState
        return MotionEvent.obtain(downTime, eventTime, action, x, y, metaState)
    }

    /**
     * Uses the same mapping and offset as makeScaledEvent, so the points it returns match the
     * coordinates paintingView receives during the same gesture.
     */
    public fun toPaintingPoint(x: Float, y: Float, time: Long): Point {
        return Point(x / paintingView.scaleX + offsetX, y / paintingView.scaleY + offsetY, time)
    }

    public fun setExtractionColorListener(extractionColorListener: LoadingCallback) {
        this.extractionColorListener = extractionColorListener
    }

    /**
     * The offset is taken before the indicator is shown because moveIndicator and ACTION_UP both
     * depend on it. The indicator starts at the layout center, sampling the color found there.
     */
    public fun showIndicator() {
        offsetX =
            paintingView.width / 2f - (paintingView.left + paintingView.translationX + paintingView.width / 2f) / paintingView.scaleX
        offsetY =
            paintingView.height / 2f - (paintingView.top + paintingView.translationY + paintingView.height / 2f) / paintingView.scaleY
        indicatorView.visibility = VISIBLE
        moveIndicator(width / 2F, height / 2F)
    }

    private fun moveIndicator(eventX: Float, eventY: Float) {
        // Samples the canvas point under the finger while the indicator moves in layout
        // coordinates.
        val x = (eventX / paintingView.scaleX + offsetX).toInt()
        val y = (eventY / paintingView.scaleY + offsetY).toInt()
        val color: Int = paintingView.getMixedColor(x, y)
        indicatorView.moveIndicator(color, eventX, eventY)
    }

    /**
     * Inverse of the touch mapping: takes a canvas point to layout coordinates, then subtracts the
     * pivot so the hint's pivot lands on it and rotation turns about that spot.
     */
    public fun showHint(x: Float, y: Float, rotation: Float) {
        if (hintView.visibility != VISIBLE) {
            hintView.visibility = VISIBLE
        }
        hintView.rotation = rotation
        hintView.translationX =
            paintingView.translationX + paintingView.width / 2f + (x - paintingView.width / 2f) * paintingView.scaleX - hintView.pivotX
        hintView.translationY =
            paintingView.translationY + paintingView.height / 2f + (y - paintingView.height / 2f) * paintingView.scaleY - hintView.pivotY
    }

    public fun hideHint() {
        hintView.visibility = GONE
    }

    /**
     * The canvas size is passed as a raw spec, which reads as UNSPECIFIED mode carrying
     * canvasSize, so the layout's own size never constrains paintingView.
     */
    override fun measureChild(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        if (child == paintingView) {
            child?.measure(AppSettings.instance.canvasSize, AppSettings.instance.canvasSize)
        } else {
            super.measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec)
        }
    }

    // intercept all touch events
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Children never receive touches directly, so paintingView only sees the remapped events
        // that onTouchEvent builds.
        return true
    }

    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * creates the layout.
     */
    private inner class LongPressHandler : Handler() {
        override fun handleMessage(msg: Message) {
            // Once set, longPressed stays true until the next ACTION_DOWN clears it.
            if (!longPressed) {
                longPressed = true
            }
        }
    }
}
