/*
 * Tab-page base whose initData calls loadData. Subclasses override the loading, loading-state and
 * cache hooks, which by default load nothing, report not loading and allow caching.
 */
package com.learn.draw.sub.fragment

import android.support.v7.widget.Toolbar

/**
 * Base of the main screen's tab pages. Its data is loaded through loadData once the view exists.
 */
abstract class BaseHomeFragment : BaseFragment() {

    /**
     * Implemented by the hosting activity, which owns the drawer.
     */
    interface HomeFragmentListener {
        fun setupDrawerToggle(toolbar: Toolbar)
    }

    override fun initData() {
        loadData()
    }

    open fun loadData() {
    }

    open fun isLoading(): Boolean = false

    open fun isCacheable(): Boolean = true

    open fun clearCache() {
    }
}
