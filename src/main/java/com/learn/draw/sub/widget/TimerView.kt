/*
 * Counts down from SECONDS in one-second steps by posting a Runnable on itself. start, stop and
 * reset control the count, and slide shows or hides the view sideways.
 */
package com.learn.draw.sub.widget

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.View
import com.learn.draw.sub.callback.Refreshable

/**
 * The training countdown. It shows the seconds left and tells the listener once when time is up.
 */
class TimerView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    var listener: Refreshable? = null
    private var left = SECONDS
    private var running = false
    private val tick = object : Runnable {
        override fun run() {
            left--
            showLeft()
            if (left > 0) {
                // Reposted only while time remains. The tick that reaches 0 clears running before
                // calling refresh, so reset followed by start works from inside the listener.
                postDelayed(this, 1000)
            } else {
                running = false
                listener?.refresh()
            }
        }
    }

    init {
        showLeft()
    }

    fun start() {
        // running prevents a second chain of posts; once time is up, start does nothing until
        // reset.
        if (!running && left > 0) {
            running = true
            postDelayed(tick, 1000)
        }
    }

    fun stop() {
        // left is kept, so a later start resumes from the same second.
        running = false
        removeCallbacks(tick)
    }

    fun reset() {
        stop()
        left = SECONDS
        showLeft()
    }

    /**
     * true slides the timer in from the right edge; false slides it out and hides it.
     */
    fun slide(show: Boolean) {
        if (show) {
            visibility = View.VISIBLE
            animate().translationX(0f).withEndAction(null)
        } else {
            animate().translationX(width.toFloat()).withEndAction { visibility = View.INVISIBLE }
        }
    }

    private fun showLeft() {
        // The minutes are fixed at 0, which holds because SECONDS is under 60; 7 seconds left
        // shows 0:07.
        text = String.format("0:%02d", left)
    }

    companion object {
        const val SECONDS = 20
    }
}
