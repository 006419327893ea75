/*
 * Drives DrawActivity through touch events sent to its window. In colouring mode (pid 1, mode 2) a
 * test fills, undoes and finishes, which saves the remaining fill and opens ShareActivity. In glow
 * mode (pid 2, mode 1) a test draws two strokes and a sticker, returns 3002, and on reopening by
 * wid gets the same drawing back. A third test opens locked sticker sets, which raise unlock and
 * subscription dialogs and stay locked. start replaces activity, so painting and the touch helpers
 * always act on the newest screen. touch turns painting coordinates into window coordinates.
 */
package com.learn.draw.sub.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.learn.draw.sub.R
import com.learn.draw.sub.drag
import com.learn.draw.sub.a.ChartletAdapter
import com.learn.draw.sub.database.repository.ColorRepository
import com.learn.draw.sub.database.repository.PictureRepository
import com.learn.draw.sub.database.repository.WorkRepository
import com.learn.draw.sub.dialog.StickerUnlockDialog
import com.learn.draw.sub.dialog.SubscribeDialog
import com.learn.draw.sub.painting.PaintingView
import com.learn.draw.sub.widget.PenEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawActivityTest {

    /**
     * One clock for all touches in a test, across restarts, so event times keep growing.
     */
    private var time = 0L
    private lateinit var activity: DrawActivity
    /**
     * The view is looked up on each use, so it follows activity when start replaces it.
     */
    private val painting get() = activity.findViewById<PaintingView>(R.id.painting_view)

    private fun start(intent: Intent): DrawActivity {
        activity = Robolectric.buildActivity(DrawActivity::class.java, intent).setup().get()
        // Runs tasks already due on the main looper, such as those posted during create.
        idle(0)
        return activity
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A touch at a painting point, sent through the window as a finger would. */
    private fun touch(action: Int, x: Float, y: Float) {
        // The painting is scaled about its centre and moved by its translation. With width 300,
        // scale 1.2 and x 40, half is 150 and (40 − 150) × 1.2 = −132. The screen x is therefore
        // the canvas x + translationX + 18. The same half is used for both axes, so the mapping
        // holds for a square painting.
        val location = IntArray(2)
        activity.findViewById<View>(R.id.canvas).getLocationOnScreen(location)
        val half = painting.width / 2f
        time += 20
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, time, action,
                location[0] + painting.translationX + half + (x - half) * painting.scaleX,
                location[1] + painting.translationY + half + (y - half) * painting.scaleY, 0))
    }

    private fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
        // A second of looper time after each tap lets fills and dialogs finish.
        idle(1000)
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle(0)
    }

    /**
     * The !! needs the item at that position to be laid out already.
     */
    private fun clickItem(list: Int, position: Int) =
            activity.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    @Test
    fun colouringSavesTheFillLeftAfterUndoAndOpensShare() {
        // The colours of palette 1 in the bundled database, used to check what the fills painted.
        val colors = ColorRepository().getColorArray(1)
        start(Intent().putExtra("pid", 1L).putExtra("mode", 2).putExtra("requestCode", 1004))
        val size = painting.width
        // Colour item 3 paints colors[0] and item 4 paints colors[1], as the assertions below
        // show.
        clickItem(R.id.color_recycler, 3)
        tap(size / 2f, size / 2f) // inside the circle
        clickItem(R.id.color_recycler, 4)
        tap(5f, 5f) // outside it
        // Before undo, the outside fill shows colors[1] at (5, 5).
        assertEquals(colors[1], painting.coloringView.bitmap!!.getPixel(5, 5))
        // Undo drops the second fill. The saved work then holds one action in colors[0], and the
        // saved image is transparent at (5, 5).
        click(R.id.undo)
        click(R.id.done)

        val share = shadowOf(activity).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, share.component!!.className)
        assertEquals(1004, share.getIntExtra("requestCode", 0))
        // The share intent carries 3002, while this activity's own result is 3001.
        assertEquals(3002, share.getIntExtra("resultCode", 0))
        assertEquals(3001, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        val work = WorkRepository().loadWork(share.getLongExtra("wid", 0))!!
        val fill = work.actions.single()
        assertEquals(PenEnum.Bucket.clsName, fill.brushName)
        assertEquals(colors[0], fill.color)
        assertEquals(1L, work.pictureId)
        val image = BitmapFactory.decodeFile(work.picturePath)
        assertEquals(colors[0], image.getPixel(size / 2, size / 2))
        assertEquals(0, Color.alpha(image.getPixel(5, 5)))
        // Finishing also points the picture's thumbnail at the work's thumbnail.
        assertEquals(work.thumbPath, PictureRepository().loadPicture(1L)!!.thumbPath)

        // ShareActivity's Back opens the work again; leaving it goes where Share's Home goes.
        start(Intent().putExtra("wid", work.id).putExtra("requestCode", 1006).putExtra("resultCode", 3002)
                .putExtra("showRateDialog", true).putExtra("backFromShare", true))
        // Reopening by wid redraws the saved fill inside the circle.
        assertEquals(colors[0], painting.coloringView.bitmap!!.getPixel(size / 2, size / 2))
        activity.onBackPressed()
        val subject = shadowOf(activity).nextStartedActivity
        assertEquals(SubjectActivity::class.java.name, subject.component!!.className)
        assertEquals(3002, subject.getIntExtra("resultCode", 0))
        assertEquals(work.id, subject.getLongExtra("wid", 0))
        assertTrue(subject.getBooleanExtra("showRateDialog", false))
        // Only the CLEAR_TOP bit is compared; other flags may be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, subject.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    @Test
    fun glowDrawingSavesStrokesAndStickerAndContinuesByWid() {
        // A static selection, set before the activity starts so the test does not depend on what
        // an earlier test left in it.
        ChartletAdapter.selectedPosition = 0
        start(Intent().putExtra("pid", 2L).putExtra("mode", 1).putExtra("requestCode", 1001))
        // Two horizontal glow strokes at y 100 and 200, later checked at x 160 in the reopened
        // line bitmap.
        drag(40f, 280f, 100f, ::touch)
        drag(40f, 280f, 200f, ::touch)
        click(R.id.sticker)
        tap(160f, 40f)
        activity.onBackPressed()

        // Leaving after changes returns 3002 with the pid, the new wid and showRateDialog.
        assertEquals(3002, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals(2L, result.getLongExtra("pid", 0))
        assertTrue(result.getBooleanExtra("showRateDialog", false))
        val wid = result.getLongExtra("wid", 0)
        val work = WorkRepository().loadWork(wid)!!
        assertEquals(listOf(PenEnum.GlowLine.clsName, PenEnum.GlowLine.clsName), work.actions.map { it.brushName })
        assertEquals(1, work.chartlets.size)
        // Glow mode saves a dark background, which is why the reopened painting is black.
        assertTrue(work.isDarkBackground)

        // Only the wid is passed: the strokes, the sticker, the pen and the background all come
        // from the saved work.
        start(Intent().putExtra("wid", wid).putExtra("requestCode", 1002))
        assertEquals(Color.BLACK, (painting.background as ColorDrawable).color)
        assertTrue(Color.alpha(painting.lineView.bitmap!!.getPixel(160, 100)) > 0)
        assertTrue(Color.alpha(painting.lineView.bitmap!!.getPixel(160, 200)) > 0)
        assertEquals(2, painting.actions.size)
        assertEquals(1, painting.chartletView.data.size)
        assertEquals(PenEnum.GlowLine, painting.pen)
        activity.onBackPressed()
        assertEquals(3001, shadowOf(activity).resultCode) // nothing changed
    }

    @Test
    fun lockedStickerSetOpensTheUnlockDialogAndStaysLocked() {
        ChartletAdapter.selectedPosition = 0
        start(Intent().putExtra("pid", 1L).putExtra("mode", 2).putExtra("requestCode", 1004))
        click(R.id.sticker)
        clickItem(R.id.sticker_recycler, 1) // a set unlocked by a video
        val unlock = ShadowDialog.getLatestDialog()
        assertTrue(unlock is StickerUnlockDialog)
        unlock.findViewById<View>(R.id.sub_unlock_btn).performClick()
        val subscribe = ShadowDialog.getLatestDialog()
        assertTrue(subscribe is SubscribeDialog)
        subscribe.findViewById<View>(R.id.sub_week).performClick() // the billing stand-in answers unpaid
        idle(100)
        // Clicking the set again opens a new StickerUnlockDialog, so the set was not unlocked.
        clickItem(R.id.sticker_recycler, 1)
        assertTrue(ShadowDialog.getLatestDialog() is StickerUnlockDialog)
        assertTrue(ShadowDialog.getLatestDialog() !== unlock)
        // The subscription set likewise opens a new SubscribeDialog each time.
        clickItem(R.id.sticker_recycler, 2) // a set for subscribers
        assertTrue(ShadowDialog.getLatestDialog() is SubscribeDialog)
        assertTrue(ShadowDialog.getLatestDialog() !== subscribe)
        assertEquals(0, ChartletAdapter.selectedPosition)
        // With the sticker panel open, the colour list is hidden.
        assertEquals(View.GONE, activity.findViewById<ViewGroup>(R.id.color_recycler).visibility)
    }
}
