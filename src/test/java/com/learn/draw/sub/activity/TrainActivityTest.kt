/*
 * Drives the word-drawing screen with native graphics. Three words are saved, the activity is
 * opened on the cat, and strokes are dispatched to its canvas as touch events. The test watches
 * the canvas bitmap, the undo and redo buttons, the title and the saved training row. A receiver
 * registered before the activity is built collects the upload and skip broadcasts. Saving happens
 * on TaskExecutor threads, so the tests poll with real sleeps and main-looper idling until a
 * broadcast arrives. One test blocks those threads on purpose to save after the next word has
 * appeared.
 */
package com.learn.draw.sub.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.learn.draw.sub.App
import com.learn.draw.sub.R
import com.learn.draw.sub.database.entity.Training
import com.learn.draw.sub.database.repository.TrainingRepository
import com.learn.draw.sub.executor.PriorityTask
import com.learn.draw.sub.executor.TaskExecutor
import com.learn.draw.sub.painting.TrainingCanvas
import com.learn.draw.sub.util.IntArrayCodec
import com.learn.draw.sub.util.SdkInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val repo = TrainingRepository()
    /**
     * Runs for every test instance. saveTraining's non-null result is the row id, so ids[0] is the
     * cat the activity opens on.
     */
    private val ids = listOf("cat", "house", "sun").map { repo.saveTraining(Training().apply { name = it; state = 0 })!! }
    private val received = ArrayList<Intent>()

    /**
     * Kotlin runs initializers in declaration order, so the config and the receiver are in place
     * before the activity field below is built.
     */
    init {
        SdkInitializer.loadLocalizedConfig(app)
        // as MainActivity registers below API 33: only senders holding the app's permission reach it
        val filter = IntentFilter("com.training.ai.upload_action").apply { addAction("com.training.ai.skip_action") }
        // Every matching broadcast is added to received, which the tests poll.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received.add(intent) }
        }, filter, "com.learn.draw.sub.permission.INTERNAL_BROADCAST", null)
    }

    private val activity = Robolectric.buildActivity(TrainActivity::class.java,
        Intent(app, TrainActivity::class.java).putExtra("id", ids[0])).setup().get()
    private val canvas = activity.findViewById<TrainingCanvas>(R.id.canvas)
    private fun view(id: Int) = activity.findViewById<View>(id)
    private fun title() = activity.findViewById<TextView>(R.id.title).text.toString()
    /**
     * Runs main-looper work up to the given virtual time, and idle(0) runs only what is already
     * due.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A horizontal stroke at height y: points (20, y, 0), (100, y, 50), (180, y, 100). */
    private fun stroke(y: Float): Boolean {
        val t = SystemClock.uptimeMillis()
        // The down event's result is returned so a test can see whether the canvas still accepts
        // strokes.
        val down = canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, y, 0))
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100f, y, 0))
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 180f, y, 0))
        return down
    }

    /**
     * Column 100 is the middle point of every stroke, so pixel(50) and pixel(150) sample the two
     * strokes.
     */
    private fun pixel(y: Int) = canvas.getCanvasBitmap().getPixel(100, y)

    /** Width over height of the bounds of a picture's non-white pixels. */
    private fun shapeRatio(picture: Bitmap): Float {
        val xs = ArrayList<Int>()
        val ys = ArrayList<Int>()
        for (y in 0 until picture.height) for (x in 0 until picture.width) {
            if (picture.getPixel(x, y) != Color.WHITE) { xs.add(x); ys.add(y) }
        }
        // The +1 counts both edge pixels, so a single pixel gives a ratio of 1. An all-white
        // picture makes max() throw.
        return (xs.max() - xs.min() + 1f) / (ys.max() - ys.min() + 1)
    }

    @Test
    fun drawUndoRedoThenDoneSavesTheDrawingAndItsStrokes() {
        assertTrue(title().contains(" Cat "))
        val red = Color.parseColor("#FFE53935")
        // Position 1 of the colour list is expected to be the red checked below.
        activity.findViewById<RecyclerView>(R.id.color_recycler).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        stroke(50f)
        stroke(150f)
        assertEquals(red, pixel(150))
        // Undo takes away only the later stroke, at y 150.
        view(R.id.undo).performClick()
        assertEquals(Color.WHITE, pixel(150))
        assertEquals(red, pixel(50))
        assertTrue(view(R.id.undo).isEnabled && view(R.id.redo).isEnabled)
        view(R.id.redo).performClick()
        assertEquals(red, pixel(150))
        assertFalse(view(R.id.redo).isEnabled)
        val drawn = shapeRatio(canvas.getCanvasBitmap())

        view(R.id.done).performClick()
        // Waits up to 200 rounds of 25 ms for the save thread's broadcast, idling the main looper
        // each round.
        repeat(200) {
            if (received.isEmpty()) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }
        }
        assertEquals("com.training.ai.upload_action", received.single().action)
        assertEquals(ids[0], received[0].getLongExtra("tid", 0))
        val dir = File(app.filesDir, "training")
        assertTrue(File(dir, "training_cat.png").isFile && File(dir, "thum_cat.png").isFile)
        // the square canvas keeps the drawing's shape in the saved picture
        assertEquals(drawn, shapeRatio(BitmapFactory.decodeFile(File(dir, "training_cat.png").path)), 0.03f)
        val saved = TrainingRepository().loadTraining(ids[0])!!
        assertTrue(saved.isFinished)
        assertEquals(File(dir, "thum_cat.png").path, saved.thumbPath)
        // Point coordinates are stored on a 1000-unit grid. For a 400 px wide canvas span is 2.5,
        // so x 20 is stored as 50.
        val span = 1000 / canvas.width.toFloat()
        // Each stroke is stored as -1, the colour with its alpha bits masked off, and 2, followed
        // by one scaled x, y and time triple per point.
        fun strokeInts(y: Float) = listOf(-1, red and 0xFFFFFF, 2) +
            listOf(20f to 0, 100f to 50, 180f to 100).flatMap { (x, t) -> listOf((x * span).toInt(), (y * span).toInt(), t) }
        // two strokes, then the undo (-2) and redo (-3) markers
        assertEquals(strokeInts(50f) + strokeInts(150f) + listOf(-2, 0, 0, -3, 0, 0),
            IntArrayCodec.decode(saved.pointData).toList())
        // Two seconds of looper time let the finish animation run and the next word come in.
        idle(2000) // the animation ends and another word slides in
        assertFalse(title().contains(" Cat "))
        activity.onBackPressed()
        // After a drawing has been saved, Back reports 3002.
        assertEquals(3002, shadowOf(activity).resultCode)
    }

    @Test
    fun aSaveThatRunsAfterTheNextWordSlidesInKeepsToItsOwnWord() {
        // The latch holds the saving threads until the next word has slid in.
        val busy = CountDownLatch(1) // every saving thread waits until the next word is in
        // Twice as many blocking tasks as there are processors take up the executor's threads, so
        // the save queued by Done cannot start until the latch opens.
        repeat(Runtime.getRuntime().availableProcessors() * 2) { TaskExecutor.executePrimary(PriorityTask(5, Runnable { busy.await() })) }
        // the next word is picked while this one's save waits: leave the cat out of the pick, so another word comes
        app.drawDao!!.database.execSQL("update t_training set state = 1 where _id = ?", arrayOf(ids[0]))
        stroke(50f)
        view(R.id.done).performClick()
        idle(2000)
        assertFalse(title().contains(" Cat "))
        // Releases the blocked tasks so the pending save can run now that the canvas has moved on.
        busy.countDown()
        repeat(200) {
            if (received.isEmpty()) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }
        }
        // The delayed save still reports the cat's id.
        assertEquals(ids[0], received.single().getLongExtra("tid", 0))
        // Index 2 is the 2 from a stroke's header, so the stored points are the cat stroke rather
        // than empty data from the cleared canvas.
        assertEquals(2, IntArrayCodec.decode(repo.loadTraining(ids[0])!!.pointData)[2]) // the stroke, not the cleared canvas
    }

    @Test
    fun nextSkipsTheWordForGood() {
        view(R.id.next).performClick()
        // idle(0) runs the click's due work without moving the clock.
        idle(0)
        assertEquals("com.training.ai.skip_action", received.single().action)
        assertEquals(ids[0], received[0].getLongExtra("tid", 0))
        // Skipping drops the cat from the pending ids and leaves the other two words.
        assertEquals(ids.drop(1).toSet(), repo.getPendingIds().toSet())
        idle(700) // the next word slides in
        assertFalse(title().contains(" Cat "))
        // without a drawing, Back returns 3001
        activity.onBackPressed()
        assertEquals(3001, shadowOf(activity).resultCode)
    }

    @Test
    fun timeRunsOut() {
        stroke(50f)
        // At 19.5 s undo is still on, so the time limit has not yet passed.
        idle(19_500)
        assertTrue(view(R.id.undo).isEnabled)
        // One more second must cross the limit: the timer reads 0:00 and the title shows the
        // time-up text.
        idle(1_000)
        assertEquals("0:00", activity.findViewById<TextView>(R.id.timer_view).text.toString())
        assertTrue(title().startsWith(activity.getString(R.string.training_time_up_1)))
        assertFalse(view(R.id.undo).isEnabled)
        // The canvas rejects the down event, so stroke returns false.
        assertFalse(stroke(150f)) // the canvas takes no more strokes
        // The stroke drawn before time ran out stays on the canvas.
        assertNotEquals(Color.WHITE, pixel(50))
    }
}
