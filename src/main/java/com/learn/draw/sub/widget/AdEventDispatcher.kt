/*
 * Keeps one listener list and one pending event shared by all instances, since both live in the
 * companion object. The SDK callbacks post into that state, and dispatch delivers the event to a
 * copy of the list.
 */
package com.learn.draw.sub.widget

import com.ew.sdk.AdListener
import com.learn.draw.sub.callback.Activatable

/**
 * Hands the ad SDK's events on to the screens that asked for a rewarded video: a reward calls
 * setActive(true), a close release(). An event that comes while no screen listens stays pending
 * until dispatch (or refresh) hands it on.
 */
class AdEventDispatcher : AdListener() {

    fun addRewardListener(listener: Activatable) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeRewardListener(listener: Activatable) {
        listeners.remove(listener)
    }

    override fun onRewarded(placement: String?) = post(true)

    override fun onAdClosed(placement: String?) = post(false)

    companion object {
        private val listeners = ArrayList<Activatable>()
        /** The event not handed on yet: true a reward, false a close. */
        private var pending: Boolean? = null

        private fun post(rewarded: Boolean) {
            // A newer event overwrites one not yet handed on: a reward followed by a close while
            // nobody listens delivers only the close.
            pending = rewarded
            if (listeners.isNotEmpty()) dispatch()
        }

        @JvmStatic
        fun hasPending() = pending != null

        @JvmStatic
        fun dispatch() {
            val rewarded = pending ?: return
            // Cleared before the callbacks, and the loop walks a copy, so a listener may remove
            // itself or post again while it is being notified.
            pending = null
            for (listener in ArrayList(listeners)) {
                if (rewarded) listener.setActive(true) else listener.release()
            }
        }

        @JvmStatic
        fun shouldRefresh() = hasPending()

        @JvmStatic
        fun refresh() = dispatch()
    }
}
