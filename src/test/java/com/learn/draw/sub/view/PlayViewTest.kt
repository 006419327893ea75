/*
 * Robolectric tests of PlayView's replay, using native graphics so bitmaps hold real pixels. One
 * test compares the finished replay's drawing with the saved work's finished bitmap, first with
 * stickers off and then with them on. The other stops a running replay and then releases one, and
 * expects no draw to fail and the thread to end.
 */
package com.learn.draw.sub.view

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Looper
import android.view.ViewGroup
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.SavedWork
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.dialog.LoadingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayViewTest {
    /**
     * Lets the tests read the private field, which is null until a replay thread exists.
     */
    private val thread = PlayView::class.java.getDeclaredField("drawThread").apply { isAccessible = true }

    /** The playback thread, once the mask task has started it. */
    private fun started(view: PlayView): Thread {
        // Runs up to 500 rounds. Each round runs main-looper tasks due within 20 ms and sleeps 10
        // ms for background work. If the field is still null after that, the cast below fails the
        // test.
        for (i in 0 until 500) {
            if (thread.get(view) != null) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        return thread.get(view) as Thread
    }

    @Test
    fun replaysSavedWorkToTheFinishedPictureUnderTheWatermark() {
        val saved = SavedWork()
        // AppSettings is global state shared by every test. False here means the watermark is
        // expected below.
        AppSettings.isStickerEnabled = false
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = PlayView(activity, null)
        activity.setContentView(view, ViewGroup.LayoutParams(200, 200))
        assertTrue(view.loadRecord(saved.id))
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading is LoadingDialog && loading.isShowing)
        // The wait is bounded, so a replay that never ends fails the test instead of hanging it.
        started(view).join(20000)
        assertFalse(loading.isShowing)

        val shown = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shown))
        val mark = BitmapFactory.decodeResource(activity.resources, R.drawable.ic_watermaker)
        // The mark sits 6 px in from the right and bottom edges. For example, a 40×20 mark gives a
        // box from (154, 174) to the corner, which the loop skips.
        val markLeft = 200 - mark.width - 6
        val markTop = 200 - mark.height - 6
        // The replay draws the picture's lines black, the drawing screen in its theme's #212121.
        var differing = 0
        for (x in 0 until 200) for (y in 0 until 200) {
            if (x >= markLeft && y >= markTop) continue
            val a = shown.getPixel(x, y)
            val b = saved.finished.getPixel(x, y)
            // Alpha is ignored and the three channel gaps are summed. Black against #212121 gives
            // 33 + 33 + 33 = 99, which is under 120. Black against white gives 765.
            if (abs(Color.red(a) - Color.red(b)) + abs(Color.green(a) - Color.green(b)) + abs(Color.blue(a) - Color.blue(b)) > 120) differing++
        }
        assertEquals(0, differing)
        assertEquals(Color.BLUE, shown.getPixel(150, 170))
        assertEquals(mark.getPixel(mark.width / 2, mark.height / 2), shown.getPixel(markLeft + mark.width / 2, markTop + mark.height / 2))

        // a subscriber's replay has no watermark
        AppSettings.isStickerEnabled = true
        view.draw(Canvas(shown))
        assertEquals(Color.WHITE, shown.getPixel(markLeft + mark.width / 2, markTop + mark.height / 2))
    }

    @Test
    fun stoppingOrReleasingMidReplayRecyclesNoBitmapInUse() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = PlayView(activity, null)
        activity.setContentView(view, ViewGroup.LayoutParams(200, 200))
        assertTrue(view.loadRecord(SavedWork().id))
        // a slow first frame (0.5 s, or until stopped) keeps the replay going
        val actions = PlayView::class.java.getDeclaredField("actions").apply { isAccessible = true }
        actions.set(view, object : ArrayList<Action>(actions.get(view) as ArrayList<Action>) {
            override fun iterator(): MutableIterator<Action> {
                // Restoring the interrupt flag after a cut-short sleep keeps the stop visible to
                // the replay loop.
                try { Thread.sleep(500) } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
                return super.iterator()
            }
        })
        val first = started(view)
        // stopped while the view draws its overlay: the overlay stays whole until the draw ends
        var draws = 0
        // The stop runs after the view's first drawBitmap and before its second bitmap is drawn,
        // so that bitmap must still be usable. Drawing a recycled bitmap throws.
        view.draw(object : Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) {
                // The join is bounded, so a replay thread that waits for this draw to end cannot
                // deadlock the test.
                if (++draws == 2) { view.stopPlayback(); first.join(1000) }
                super.drawBitmap(bitmap, src, dst, paint)
            }
        })
        first.join()
        // released mid-replay: the thread has ended before its base bitmap is recycled
        view.startPlayback()
        // Read at once, without started(). startPlayback must set the field before it returns, or
        // the cast fails.
        val second = thread.get(view) as Thread
        view.release()
        // release must not return until the replay thread has ended.
        assertFalse(second.isAlive)
    }
}
