/*
 * Hosts a two-tab pager with a works list and a collections list, and forwards numeric refresh
 * messages to those two child fragments. createView must run before initData, because initData
 * uses the viewPager and tabLayout it finds. initData creates the children once and reuses them,
 * builds an adapter over childFragmentManager and then replaces each tab's view with an
 * icon-and-title layout. handleMessage lets the rest of the app update either list without
 * touching the pager.
 */
package com.learn.draw.sub.fragment

import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.learn.draw.sub.R

class MineFragment : BaseHomeFragment() {

    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    private var pagerAdapter: FragmentPagerAdapter? = null

    private var worksFragment: WorksFragment? = null
    private var collectionFragment: CollectionFragment? = null

    private var fragments: ArrayList<Fragment>? = null
    private var cache: HashMap<Any, Any>? = null

    override fun createView(): View? {
        val view = inflater?.inflate(R.layout.fragment_mine, null)
        viewPager = view?.findViewById<View>(R.id.pager) as ViewPager
        tabLayout = view?.findViewById<View>(R.id.tabs) as TabLayout
        return view
    }

    override fun initData() {
        // A limit of 2 covers both pages, so neither child is destroyed when the user swipes
        // between them.
        viewPager?.offscreenPageLimit = 2
        fragments = ArrayList()
        // The child fragments are created only once, but the fragments list is rebuilt on every
        // initData call.
        if (worksFragment == null) {
            worksFragment = WorksFragment()
        }
        tabLayout?.addTab(tabLayout!!.newTab())
        fragments?.add(worksFragment as Fragment)

        if (collectionFragment == null) {
            collectionFragment = CollectionFragment()
        }
        tabLayout?.addTab(tabLayout!!.newTab())
        fragments?.add(collectionFragment as Fragment)

        pagerAdapter = object : FragmentPagerAdapter(childFragmentManager) {

            override fun getItem(position: Int): Fragment {
                return fragments!![position]
            }

            override fun getCount(): Int {
                // Fixed at 2. It must match the size of fragments and the 0..1 loop below.
                return 2
            }
        }
        viewPager?.adapter = pagerAdapter
        // setupWithViewPager rebuilds the tabs from the adapter, so custom tab views must be set
        // after this call or they would be lost.
        tabLayout?.setupWithViewPager(viewPager)

        // 每个标签的图标和标题
        val icons = arrayOf(intArrayOf(R.drawable.selector_tab_works, R.string.mine_works), intArrayOf(R.drawable.selector_tab_collected, R.string.mine_collect))

        // Index i matches adapter position i: 0 is works and 1 is the collection.
        for (i in 0..1) {
            val tabView = LayoutInflater.from(context).inflate(R.layout.item_tab, null, false)
            tabView.findViewById<ImageView>(R.id.tab_icon).setImageResource(icons[i][0])
            tabView.findViewById<TextView>(R.id.tab_title).setText(icons[i][1])
            tabLayout?.getTabAt(i)?.customView = tabView
        }
        // Passing false selects the works page without a scroll animation.
        viewPager?.setCurrentItem(0, false)
    }

    /**
     * 按消息类型刷新我的作品和我的收藏
     * */
    fun handleMessage(what: Int, pictureId: Long?, workId: Long?) {
        // Unknown codes are ignored. pictureId feeds refreshPic and workId feeds addWork and
        // moveWorkToTop. Either may be null and is passed on unchanged.
        when (what) {
            // 2xxx codes touch only the collection. For example, 2004 refreshes a single picture
            // by pictureId.
            2001 -> collectionFragment?.refreshList()
            2003 -> collectionFragment?.refreshList()
            2004 -> collectionFragment?.refreshPic(pictureId)
            // 1xxx codes update works too. 1001 with workId 5 adds work 5, and 1002 moves it to
            // the top, each followed by a full collection refresh.
            1001 -> {
                worksFragment?.addWork(workId)
                collectionFragment?.refreshList()
            }
            1002 -> {
                worksFragment?.moveWorkToTop(workId)
                collectionFragment?.refreshList()
            }
            1004,
            1005 -> {
                worksFragment?.refreshList()
                collectionFragment?.refreshList()
            }
            // Refreshes the whole works list, but in the collection only the picture given by
            // pictureId.
            1003 -> {
                worksFragment?.refreshList()
                collectionFragment?.refreshPic(pictureId)
            }
        }
    }

    /**
     * Reports false to BaseHomeFragment for this screen.
     */
    override fun isCacheable(): Boolean {
        return false
    }

    /**
     * 清除缓存
     * */
    override fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        // Runs after the base teardown, on every view destruction.
        super.onDestroyView()
        clearCache()
    }
}
