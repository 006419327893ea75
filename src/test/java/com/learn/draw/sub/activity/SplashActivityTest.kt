/*
 * Checks a first launch. Building SplashActivity must start MainActivity and finish itself. This
 * happens only after both its animation on the main looper and its setup thread are done. The
 * setup must leave exactly the cat, house and sun trainings visible and three files under
 * banner_shader.
 */
package com.learn.draw.sub.activity

import android.os.Looper
import com.learn.draw.sub.database.repository.TrainingRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun firstLaunchSetsUpTheDataThenOpensMain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var started = shadowOf(splash).nextStartedActivity
        for (i in 0 until 500) { // the animation on the main looper, the setup on a thread of its own
            if (started != null) break
            // Each round runs 100 ms of looper time and then sleeps 20 ms of real time for the
            // setup thread, with 500 rounds as the limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            started = shadowOf(splash).nextStartedActivity
        }
        // If nothing started within the loop, started is null and this line fails with a
        // NullPointerException.
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(splash.isFinishing)
        // The names are sorted because the query's order is not part of the check.
        assertEquals(listOf("cat", "house", "sun"), TrainingRepository().getVisibleTrainings().map { it.name }.sorted())
        assertEquals(3, File(splash.filesDir, "banner_shader").list()!!.size)
    }
}
