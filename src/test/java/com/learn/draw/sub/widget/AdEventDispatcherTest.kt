package com.learn.draw.sub.widget

import com.learn.draw.sub.App
import com.learn.draw.sub.callback.Activatable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdEventDispatcherTest {

    @Test
    fun rewardAndCloseReachTheScreenThatListens() {
        val events = ArrayList<String>()
        val screen = object : Activatable {
            override fun setActive(active: Boolean) {
                events.add("active $active")
            }

            override fun release() {
                events.add("release")
            }
        }
        val dispatcher = (RuntimeEnvironment.getApplication() as App).widget!!
        dispatcher.addRewardListener(screen)
        dispatcher.onRewarded("main")
        dispatcher.onAdClosed("main")
        dispatcher.removeRewardListener(screen)
        dispatcher.onRewarded("main")
        assertEquals(listOf("active true", "release"), events)
        dispatcher.addRewardListener(screen)
        AdEventDispatcher.dispatch()
        assertEquals(listOf("active true", "release", "active true"), events)
        assertFalse(AdEventDispatcher.hasPending())
    }
}
