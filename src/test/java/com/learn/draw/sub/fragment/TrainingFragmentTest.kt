/*
 * Drives TrainingFragment against a database seeded with 3 pending and 120 finished trainings. The
 * fragment is attached in init after the localized config is loaded, so its view shows the seeded
 * data. startedId() reads the activity launch that a click produces and returns the training id it
 * carries, which the tests match against the seeded lists. The second test turns the pending words
 * into drawn ones, then reloads to check the progress counters and the start button.
 */
package com.learn.draw.sub.fragment

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.learn.draw.sub.App
import com.learn.draw.sub.R
import com.learn.draw.sub.activity.TrainActivity
import com.learn.draw.sub.database.entity.Training
import com.learn.draw.sub.database.repository.TrainingRepository
import com.learn.draw.sub.util.SdkInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TrainingFragmentTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val repo = TrainingRepository()
    /**
     * saveTraining returns the new id; words with state 0 are the pending ones that start may
     * pick.
     */
    private val pending = listOf("cat", "house", "sun").map { repo.saveTraining(Training().apply { name = it; state = 0 })!! }
    /**
     * Exactly 120 finished words put the count at the very start of level 4.
     */
    private val finished = (1..120).map { repo.saveTraining(Training().apply { name = "w$it"; state = 1 })!! }
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val fragment = TrainingFragment()

    init {
        SdkInitializer.loadLocalizedConfig(app)
        // commitNow attaches synchronously, so fragment.view exists as soon as the constructor
        // returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    private fun text(id: Int) = fragment.view!!.findViewById<TextView>(id).text.toString()

    private fun startedId(): Long {
        // Takes the next launch recorded by the shadow activity; each call consumes one launch.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1007, started.requestCode)
        assertEquals(TrainActivity::class.java.name, started.intent.component!!.className)
        // Returns 0 when the intent carries no id, and 0 matches no seeded training.
        return started.intent.getLongExtra("id", 0)
    }

    @Test
    fun showsLevelAndProgressAndStartsARandomPendingWord() {
        // 120 finished: level 4 (120 to 199), one icon of the 3s tier and one of the 1s tier
        assertEquals("Lv 4", text(R.id.grade))
        assertEquals(2, fragment.view!!.findViewById<LinearLayout>(R.id.grade_linear).childCount)
        // 120 is the first count of level 4, so 0 of the 80 words to the next level are done.
        assertEquals("0/80", text(R.id.progress_text))
        fragment.view!!.findViewById<View>(R.id.start).performClick()
        assertTrue(startedId() in pending)

        // finished words are listed first; tapping one offers to draw it again (code 28)
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        // A manual measure and layout makes the RecyclerView bind its view holders, so that
        // position 0 exists to click.
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.replay).performClick()
        assertTrue(startedId() in finished)
    }

    @Test
    fun allWordsDrawnTurnsStartOff() {
        // markDirty followed by an update turns each pending word into a drawn one, as the 3/80
        // below shows.
        pending.forEach { id -> repo.updateTraining(repo.loadTraining(id)!!.apply { markDirty() }) }
        fragment.reloadAndScrollTo(pending[0])
        assertEquals("3/80", text(R.id.progress_text))
        // 37 agrees with 3 * 1000 / 80 rounded down.
        assertEquals(37, fragment.view!!.findViewById<ProgressBar>(R.id.progress_bar).progress)
        // With no pending word left, there is nothing to start.
        assertFalse(fragment.view!!.findViewById<View>(R.id.start).isEnabled)
    }
}
