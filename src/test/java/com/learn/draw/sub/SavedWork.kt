/*
 * Builds a saved drawing for tests without starting the drawing screen. A PaintingView inside a
 * 200 px painting layout receives real touch events: a blue bucket fill, a red Line stroke at y 60
 * and a green Line2 stroke at y 100, then a sticker tap. Its actions and sticker data are
 * serialized to work.record, and its line bitmap is saved as work_mask.png. A Picture row and a
 * Work row pointing at those files are then inserted. The row id, the Work and the painting's
 * mixed bitmap are kept as fields. drag and paintingLayout are shared with other tests.
 */
package com.learn.draw.sub

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import com.learn.draw.sub.database.entity.Picture
import com.learn.draw.sub.database.entity.Work
import com.learn.draw.sub.database.repository.PictureRepository
import com.learn.draw.sub.database.repository.WorkRepository
import com.learn.draw.sub.painting.PaintingView
import com.learn.draw.sub.painting.ScaleChildFrameLayout
import com.learn.draw.sub.util.BitmapSaver
import com.learn.draw.sub.widget.PenEnum
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.io.ObjectOutputStream
import java.time.Duration

/**
 * A work coloured on a picture with PaintingView, as the drawing screen does it (a bucket fill, two brush
 * strokes, a sticker), and saved as the drawing screen saves it: its record, its line mask and a Work row.
 */
class SavedWork {
    /**
     * The row id returned by WorkRepository.saveWork.
     */
    val id: Long
    /**
     * The painting's mixed bitmap, taken after all four steps and after the Work row is saved.
     */
    val finished: Bitmap
    val work: Work

    init {
        val layout = paintingLayout()
        val context = layout.context
        val painting = layout.findViewById<PaintingView>(R.id.painting_view)!!
        painting.setBackgroundColor(Color.WHITE)
        painting.setPicture(TWO_RECTANGLES, true)
        var time = 0L
        // Each event is stamped 20 ms after the previous one, and every event shares down time 0;
        // events go to the layout, which routes them to its child.
        fun touch(action: Int, x: Float, y: Float) {
            time += 20
            layout.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0))
        }
        painting.pen = PenEnum.Bucket
        painting.color = Color.BLUE
        // (150, 150) lies inside the right rectangle, which spans x 110 to 180 and y 20 to 180.
        touch(MotionEvent.ACTION_DOWN, 150f, 150f)
        touch(MotionEvent.ACTION_UP, 150f, 150f)
        // Half a second of looper time lets the fill's posted work finish before the strokes
        // begin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Both strokes run from x 30 to 170, crossing the left rectangle, the gap from 90 to 110,
        // and the right rectangle.
        for ((pen, y) in listOf(PenEnum.Line to 60f, PenEnum.Line2 to 100f)) {
            painting.pen = pen
            painting.color = if (pen == PenEnum.Line) Color.RED else Color.GREEN
            drag(30f, 170f, y, ::touch)
        }
        painting.stickerMode = true
        // The sticker tap at (55, 140) falls inside the left rectangle.
        touch(MotionEvent.ACTION_DOWN, 55f, 140f)
        touch(MotionEvent.ACTION_UP, 55f, 140f)

        val record = File(context.filesDir, "work.record")
        // The actions are written first and the sticker data second, so a reader must read the two
        // objects in that order.
        ObjectOutputStream(FileOutputStream(record)).use {
            it.writeObject(painting.actions)
            it.writeObject(painting.chartletView.data)
        }
        val mask = File(context.filesDir, "work_mask.png")
        BitmapSaver.save(painting.lineView.bitmap!!, mask)
        // The !! requires insertPicture to return an id.
        val pictureId = PictureRepository().insertPicture(Picture(600, TWO_RECTANGLES, null, 0, null, 0))!!
        // No finished image is saved, so a replay ends on its own drawing instead of fading that image in.
        work = Work(null, pictureId, 1L, null, null, record.path, null, null, mask.path, false)
        id = WorkRepository().saveWork(work)
        // Taken after saving, so a replay of the record can be compared with the drawing as it
        // stood at the end.
        finished = painting.getMixedBitmap()
    }
}

/** A finger drawn from (x0, y) to (x1, y) in steps of 10, each event sent by [touch]. */
fun drag(x0: Float, x1: Float, y: Float, touch: (Int, Float, Float) -> Unit) {
    // Moves step 10 px from x0 and stop at the first x not below x1, so the last move can pass x1.
    // From 30 to 175, moves go to 40 … 180 and UP is sent at 175. With x0 ≥ x1 only DOWN and UP
    // are sent.
    touch(MotionEvent.ACTION_DOWN, x0, y)
    var x = x0
    while (x < x1) {
        x += 10
        touch(MotionEvent.ACTION_MOVE, x, y)
    }
    touch(MotionEvent.ACTION_UP, x1, y)
}

/** Two closed rectangles: two regions to fill inside one outer one, and two steps to trace. */
const val TWO_RECTANGLES = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 200 200">
    <path d="M20 20H90V180H20Z" stroke="#000" stroke-width="2" fill="none"/>
    <path d="M110 20H180V180H110Z" stroke="#000" stroke-width="2" fill="none"/></svg>"""

/** The painting screen's layout (holding R.id.painting_view), 200 px wide as the drawing screen lays it out. */
fun paintingLayout(): ScaleChildFrameLayout {
    // AppSettings.canvasSize is a global; it stays 200 for any code that runs after this.
    AppSettings.canvasSize = 200
    val layout = ScaleChildFrameLayout(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.PaintingTheme), null)
    // Measured exactly 200 × 236 and laid out at the origin, so the views have real sizes without
    // any window.
    layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(236, View.MeasureSpec.EXACTLY))
    layout.layout(0, 0, 200, 236)
    return layout
}
