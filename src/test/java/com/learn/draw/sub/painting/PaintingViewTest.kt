/*
 * Exercises PaintingView inside its ScaleChildFrameLayout through touch events dispatched to the
 * layout. Each test checks pixels in the layer views and the actions list that undo walks back.
 * touch() stamps every event 20 ms after the last, and idle() and frames() advance the main looper
 * clock so that ripples and step animations finish before pixels are read. The tests cover lines,
 * the eraser, bucket fill, area control, stickers and stepping through SVG groups on
 * TWO_RECTANGLES.
 */
package com.learn.draw.sub.painting

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.learn.draw.sub.R
import com.learn.draw.sub.TWO_RECTANGLES
import com.learn.draw.sub.data.ChartletData
import com.learn.draw.sub.drag
import com.learn.draw.sub.paintingLayout
import com.learn.draw.sub.widget.PenEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaintingViewTest {

    private lateinit var layout: ScaleChildFrameLayout
    private lateinit var painting: PaintingView
    /**
     * The event time shared by touch(); it only grows, so each event comes 20 ms after the one
     * before it.
     */
    private var time = 0L

    @Before
    fun setUp() {
        layout = paintingLayout()
        painting = layout.findViewById<PaintingView>(R.id.painting_view)!!
    }

    private fun touch(action: Int, x: Float, y: Float) {
        time += 20
        // Every event has down time 0 and no meta state.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0))
    }

    private fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Advances in 16 ms slices: frames(300) makes 18 calls covering 288 ms.
     */
    private fun frames(millis: Long) = repeat((millis / 16).toInt()) { idle(16) }

    /**
     * Throws if the layer has no bitmap yet.
     */
    private fun alpha(bitmap: Bitmap?, x: Int, y: Int) = Color.alpha(bitmap!!.getPixel(x, y))

    @Test
    fun dragLeavesStrokeInLineLayerAndUndoRemovesIt() {
        painting.color = Color.RED
        drag(30f, 170f, 100f, ::touch)
        // ORing with Color.BLACK sets alpha to 255, so a partly transparent red pixel still
        // compares equal to RED; only the colour channels are checked.
        assertEquals(Color.RED, painting.lineView.bitmap!!.getPixel(100, 100) or Color.BLACK)
        // A plain stroke lands only in lineView; the top line layer and the colouring layer stay
        // empty.
        assertEquals(0, alpha(painting.lineTopView.bitmap, 100, 100))
        assertEquals(0, alpha(painting.coloringView.bitmap, 100, 100))
        assertEquals(PenEnum.Line.clsName, painting.actions.single().brushName)
        assertTrue(painting.undo())
        assertEquals(0, alpha(painting.lineView.bitmap, 100, 100))
        assertTrue(painting.actions.isEmpty())
    }

    @Test
    fun lineEraserCutsStrokeOut() {
        drag(30f, 170f, 100f, ::touch)
        painting.pen = PenEnum.Eraser
        drag(60f, 140f, 100f, ::touch)
        // The eraser's span covers x 100 but not x 35, where the first stroke keeps nearly full
        // alpha.
        assertTrue(alpha(painting.lineView.bitmap, 100, 100) < 8)
        assertTrue(alpha(painting.lineView.bitmap, 35, 100) > 200)
        // The erase is recorded as an action of its own, after the line.
        assertEquals(2, painting.actions.size)
    }

    @Test
    fun bucketFillsTappedRegionAfterRipple() {
        painting.setPicture(TWO_RECTANGLES, true)
        painting.pen = PenEnum.Bucket
        painting.color = Color.BLUE
        tap(50f, 100f)
        // Nothing is filled at the moment of the tap; the fill appears after the ripple, which is
        // given 500 ms on the looper.
        assertEquals(0, alpha(painting.coloringView.bitmap, 50, 100))
        idle(500)
        assertEquals(Color.BLUE, painting.coloringView.bitmap!!.getPixel(50, 100))
        // The fill stays in the tapped region: x 150 and x 100 stay empty.
        assertEquals(0, alpha(painting.coloringView.bitmap, 150, 100))
        assertEquals(0, alpha(painting.coloringView.bitmap, 100, 100))
        assertEquals(0, alpha(painting.coloringTopView.bitmap, 50, 100))
        assertEquals(Color.BLUE, painting.getMixedColor(50, 100))
        // getMixedColor gives white where no colour is laid and blue where the fill is.
        assertEquals(Color.WHITE, painting.getMixedColor(150, 100))
        assertEquals(PenEnum.Bucket.clsName, painting.actions.single().brushName)
    }

    @Test
    fun areaControlKeepsStrokeInsideItsRegion() {
        painting.setPicture(TWO_RECTANGLES, true)
        painting.areaCtrl = true
        drag(50f, 150f, 100f, ::touch)
        // Paint stays inside one region: x 70 takes it while x 100 and x 150 stay clear.
        assertNotEquals(0, alpha(painting.coloringView.bitmap, 70, 100))
        assertEquals(0, alpha(painting.coloringView.bitmap, 100, 100))
        assertEquals(0, alpha(painting.coloringView.bitmap, 150, 100))
        assertTrue(painting.actions.single().areaCtrl)
        // After the stroke, the mask view is left invisible.
        assertEquals(View.INVISIBLE, painting.maskView.visibility)
    }

    @Test
    fun stickerTapPlacesAndUndoRemovesLastOfEachKind() {
        painting.setPicture(TWO_RECTANGLES, true)
        drag(30f, 80f, 60f, ::touch)
        painting.pen = PenEnum.Bucket
        tap(150f, 100f)
        idle(500)
        painting.stickerMode = true
        tap(50f, 140f)
        // Sticker taps add to the chartlet view's data, not to actions, as the undo steps below
        // show.
        assertEquals(1, painting.chartletView.data.size)
        assertNotEquals(0, alpha(painting.chartletView.bitmap, 50, 140))

        // Undo removes the sticker first while both actions stay, then the bucket fill, then the
        // line, and returns false once nothing is left.
        assertTrue(painting.undo())
        assertTrue(painting.chartletView.data.isEmpty())
        assertEquals(2, painting.actions.size)
        assertTrue(painting.undo())
        assertEquals(0, alpha(painting.coloringView.bitmap, 150, 100))
        assertNotEquals(0, alpha(painting.coloringView.bitmap, 50, 60))
        assertTrue(painting.undo())
        assertEquals(0, alpha(painting.coloringView.bitmap, 50, 60))
        assertFalse(painting.undo())
    }

    @Test
    fun tapOnStickerRemovesIt() {
        painting.stickerMode = true
        // The second tap on the same spot hits the sticker just placed and removes it.
        tap(100f, 100f)
        tap(100f, 100f)
        assertTrue(painting.chartletView.data.isEmpty())
        assertEquals(0, alpha(painting.chartletView.bitmap, 100, 100))
        // Placing a sticker and then removing it leaves nothing to undo.
        assertFalse(painting.canUndo())
    }

    @Test
    fun svgViewStepsThroughGroupsAndLineViewDrawsReachedOnes() {
        painting.setPicture(TWO_RECTANGLES, false)
        val lines = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // Each advance starts the next group's animation; 3 s on the looper lets it finish before
        // lineView is drawn into the shared bitmap.
        painting.svgView.advance()
        idle(3000)
        painting.lineView.draw(Canvas(lines))
        assertNotEquals(0, alpha(lines, 20, 100))
        assertEquals(0, alpha(lines, 110, 100))
        painting.svgView.advance()
        idle(3000)
        // Two advances leave the position at 1, so positions count from 0.
        assertEquals(1, painting.svgView.getCurStepPos())
        painting.lineView.draw(Canvas(lines))
        assertNotEquals(0, alpha(lines, 110, 100))
    }

    @Test
    fun restoredStickersSkipUnknownImagesInData() {
        // Two entries sit at the same spot, one with image 99 and one with image 0.
        painting.chartletView.setData(arrayListOf(ChartletData(100f, 100f, 99, 1L), ChartletData(100f, 100f, 0, 1L)), 1f)
        painting.stickerMode = true
        tap(100f, 100f)
        // The list ends empty only if the tap removes the image-0 sticker and the image-99 entry
        // does not remain.
        assertTrue(painting.chartletView.data.isEmpty())
    }

    @Test
    fun advanceDuringZoomInPlaysNoHintForTheStepLeftNorAfterTheLast() {
        ShadowChoreographer.setPaused(true) // an animation moves one frame a call of frames()
        painting.setPicture(TWO_RECTANGLES, false)
        val lines = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // With the choreographer paused, the second advance comes before any frame of the first
        // step has run.
        painting.svgView.advance()
        painting.svgView.advance()
        frames(300)
        painting.svgView.draw(Canvas(lines))
        assertEquals(View.GONE, layout.getChildAt(2).visibility) // the hint pen
        // A third advance goes past the last step.
        painting.svgView.advance()
        frames(3000)
        painting.lineView.draw(Canvas(lines))
        // Neither view has drawn anything at (20, 100) in the shared bitmap.
        assertEquals(0, alpha(lines, 20, 100))
    }

    @Test
    fun lineViewDrawsEmptyPathList() {
        painting.lineView.setSvgPath(arrayListOf())
        // Passes as long as drawing an empty list throws nothing.
        painting.lineView.draw(Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)))
    }
}
