/*
 * Checks the brushes by real drawing with native graphics. stroke builds a brush by its class
 * name, lets a test adjust it, and feeds it 33 points along y 50 on a 200 by 100 bitmap, drawing
 * after each point and once more after finish. assertStroke then samples pixels on and off the
 * line and checks the brush's dirty rectangle. The last test checks that the recorded action keeps
 * unscaled points while the brush itself uses scaled ones.
 */
package com.learn.draw.sub.brush

import android.graphics.Bitmap
import android.graphics.Color
import com.learn.draw.sub.data.Point
import com.learn.draw.sub.util.BrushLoader
import com.learn.draw.sub.widget.PenEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrushTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Strokes (20,50)..(180,50) with the pen's brush onto a bitmap filled with [background]. */
    private fun stroke(pen: PenEnum, background: Int = Color.TRANSPARENT, setup: (Brush<*>) -> Unit = {}): Pair<Brush<*>, Bitmap> {
        // createBrush returns null for a name it cannot build, which the !! turns into a failure
        // here.
        val brush = BrushLoader.createBrush(context, pen.clsName)!!
        // The setup runs before the colour is set, so it cannot override the blue.
        setup(brush)
        brush.setColor(Color.BLUE)
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(background)
        val canvas = android.graphics.Canvas(bitmap)
        // Points run from x 20 to 180 in 5 px steps, 16 ms apart. The brush draws after each new
        // point, as it would during a live stroke.
        for (i in 0..32) {
            brush.addPoint(Point(20f + i * 5, 50f, i * 16L))
            brush.draw(canvas)
        }
        brush.finish()
        brush.draw(canvas)
        return brush to bitmap
    }

    private fun assertStroke(brush: Brush<*>, bitmap: Bitmap, changed: (Int) -> Boolean) {
        // Samples every 20 px from x 40 to 160 on the line, and one pixel at y 5, which is well
        // away from it.
        assertTrue("stroke drawn along its points", (40..160 step 20).all { changed(bitmap.getPixel(it, 50)) })
        assertTrue("far from the stroke stays untouched", !changed(bitmap.getPixel(100, 5)))
        assertTrue("dirty rect encloses the stroke",
            brush.left <= 45f && brush.right >= 155f && brush.top < 50f && brush.bottom > 50f)
    }

    @Test
    fun eachKindOfBrushDrawsItsStrokeAndGrowsItsDirtyRect() {
        for (pen in listOf(PenEnum.Line, PenEnum.GlowLine, PenEnum.Pencil, PenEnum.PathSmooth)) {
            val (brush, bitmap) = stroke(pen)
            // On a transparent background, any alpha above zero shows the brush drew there.
            assertStroke(brush, bitmap) { Color.alpha(it) > 0 }
        }
    }

    @Test
    fun eraserPaintsTheBackgroundColourOverTheStroke() {
        // A black background painted with a white brush colour makes the stroke easy to tell apart
        // by its red channel.
        val (brush, bitmap) = stroke(PenEnum.Eraser, Color.BLACK) {
            it.setScale(1f)
            (it as EraserBrush).setBrushColor(Color.WHITE)
        }
        assertStroke(brush, bitmap) { Color.red(it) > 128 }
    }

    @Test
    fun unknownBrushNameGivesNoBrush() {
        assertNull(BrushLoader.createBrush(context, PenEnum.Bucket.clsName))
    }

    @Test
    fun actionKeepsTheRawPointsAndTheBrushName() {
        val (brush, _) = stroke(PenEnum.Line) { it.pointScale = 2f }
        // All 33 points are recorded in the action.
        assertEquals(33, brush.action.points.size)
        assertEquals(180f, brush.action.points.last().x)
        // The recorded action keeps the raw last x of 180, while the brush's own points are scaled
        // by pointScale 2, giving 360.
        assertEquals(360f, brush.points.last().x)
        assertEquals(PenEnum.Line.clsName, brush.action.brushName)
    }
}
