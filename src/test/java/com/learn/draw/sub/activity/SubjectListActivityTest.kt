/*
 * Checks that the subject list keeps a 3002 result from a subject screen even after a later 3001
 * arrives. A quick swipe from the left edge must then close the list and hand that 3002 back as
 * its own result.
 */
package com.learn.draw.sub.activity

import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubjectListActivityTest {

    @Test
    fun subjectListKeepsA3002AndAQuickEdgeSwipeReturnsIt() {
        val list = Robolectric.buildActivity(SubjectListActivity::class.java).setup().get()
        // Calling onFrameDrawn with id 1 is what starts the subject screen for result, and its
        // intent carries that id as sId.
        list.onFrameDrawn(1L, View(list), 0, 0, 10, 10)
        val subject = shadowOf(list).nextStartedActivityForResult.intent
        assertEquals(1L, subject.getLongExtra("sId", 0))
        shadowOf(list).receiveResult(subject, 3002, null)
        // The 3001 arrives after the 3002 and must not replace it.
        shadowOf(list).receiveResult(subject, 3001, null)
        // a touch outside the edge strip first, so the timed swipe below does not wait for the touch path to load
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 300f, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 200f, 300f, 0))
        // 100 px in no time: past the 80dp threshold (80 px here), short of the 240 px default.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 300f, 0))
        // Down at x 10 and up at x 110 with equal event times make a 100 px move in zero time.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 110f, 300f, 0))
        assertTrue(list.isFinishing)
        assertEquals(3002, shadowOf(list).resultCode)
    }
}
