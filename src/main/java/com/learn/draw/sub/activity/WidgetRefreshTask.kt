/*
 * Runnable wrapper that calls AdEventDispatcher.refresh whenever it runs.
 */
package com.learn.draw.sub.activity

import com.learn.draw.sub.widget.AdEventDispatcher

internal object WidgetRefreshTask : Runnable {
    override fun run() {
        AdEventDispatcher.refresh()
    }
}
