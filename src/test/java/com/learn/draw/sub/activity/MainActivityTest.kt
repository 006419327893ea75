/*
 * Drives MainActivity and the screens it starts: the home grid, a subject page, the Mine tab's
 * Works and Collection pages, the side drawer and the exit on back. No drawing screen is run.
 * drawingReturns stores what DrawActivity would leave (a Work row with four files, the picture's
 * new cover) and delivers 3002 for the request that started it. Every activity the tests build
 * goes through start into screens, and @After destroys them newest first. MainActivity is built
 * when the test instance is, so each test begins on a resumed home screen.
 */
package com.learn.draw.sub.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.app.FragmentTabHost
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import com.learn.draw.sub.R
import com.learn.draw.sub.database.entity.Work
import com.learn.draw.sub.database.repository.PictureRepository
import com.learn.draw.sub.database.repository.WorkRepository
import com.learn.draw.sub.dialog.UnlockDialog
import com.learn.draw.sub.fragment.CollectionFragment
import com.learn.draw.sub.fragment.HomeFragment
import com.learn.draw.sub.fragment.MineFragment
import com.learn.draw.sub.fragment.WorksFragment
import com.learn.draw.sub.view.recycler.PicRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.Permission
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class MainActivityTest {
    /**
     * Declared before main, because main's initializer calls start, which adds to this list.
     */
    private val screens = ArrayList<ActivityController<out Activity>>()
    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(cls, intent).setup().also { screens.add(it) }.get()
    private val main = start(MainActivity::class.java)

    @After
    fun destroyAll() = screens.reversed().forEach { it.pause().stop().destroy() } // the screens' listeners go with them
    /**
     * Looked up by tag on each use, so the getters always reach the current fragment and grid.
     */
    private val home get() = main.supportFragmentManager.findFragmentByTag("library") as HomeFragment
    private val grid get() = home.view!!.findViewById<PicRecyclerView>(R.id.recycler_library)

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun RecyclerView.tap(position: Int) {
        // The click goes to the item's mask view, not to the item itself.
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.mask).performClick()
        idle()
    }

    private fun dialogClick(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        idle()
    }

    private fun mine(page: Int): MineFragment {
        // Tab 2 holds the fragment tagged "mine"; its pager page 0 is Works and page 1 is
        // Collection.
        main.findViewById<FragmentTabHost>(android.R.id.tabhost).currentTab = 2
        idle()
        val mine = main.supportFragmentManager.findFragmentByTag("mine") as MineFragment
        mine.view!!.findViewById<ViewPager>(R.id.pager).currentItem = page
        idle()
        return mine
    }

    /**
     * single() throws unless exactly one child fragment of type T exists.
     */
    private inline fun <reified T> MineFragment.page() = childFragmentManager.fragments.filterIsInstance<T>().single()

    /** What DrawActivity leaves behind: a saved work, the picture's cover, and 3002 to the screen that started it. */
    private fun drawingReturns(from: Activity, started: Intent): Work {
        val pid = started.getLongExtra("pid", 0)
        // Four empty files with unique names, so delete can be checked against files that really
        // exist.
        val files = (1..4).map { File(main.filesDir, "work$it-${System.nanoTime()}.png").apply { writeText("") } }
        val work = Work(null, pid, System.currentTimeMillis(), files[0].path, files[1].path, files[2].path, files[3].path, null, null, false)
        WorkRepository().saveWork(work)
        // The picture's filePath is set to the work's, so a refreshed grid shows the new cover.
        PictureRepository().loadPicture(pid)!!.apply { filePath = work.filePath; PictureRepository().updatePicture(this) }
        // receiveResult finds the request that started this intent and delivers 3002 with the pid
        // and the new wid.
        shadowOf(from).receiveResult(started, 3002, Intent().putExtra("pid", pid).putExtra("wid", work.id))
        idle()
        return work
    }

    @Test
    fun freePictureOpensDrawingWithItsPidAndModeLockedOneTheUnlockDialogAnd3002RefreshesHome() {
        grid.tap(8) // the grid follows 8 header rows; pictures 3, 2, 1: only 1 is free
        assertTrue(ShadowDialog.getLatestDialog() is UnlockDialog)
        // Positions 8, 9 and 10 hold pictures 3, 2 and 1, so position 10 is the free picture 1.
        grid.tap(10)
        dialogClick(R.id.coloring)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(DrawActivity::class.java.name, started.intent.component!!.className)
        assertEquals(1L, started.intent.getLongExtra("pid", 0))
        // Coloring from home starts DrawActivity in mode 2 with request 1004.
        assertEquals(2, started.intent.getIntExtra("mode", -1))
        assertEquals(1004, started.requestCode)
        val work = drawingReturns(main, started.intent)
        // Picture 1 is third in the grid, hence index 2.
        assertEquals(work.filePath, grid.pics!![2].filePath)
    }

    @Test
    fun subjectOpensSubjectActivityWithItsPicturesAndReturns3002AfterADrawing() {
        // The grid's first item is itself a RecyclerView of subjects.
        val banner = (grid.findViewHolderForAdapterPosition(0)!!.itemView as RecyclerView)
        banner.tap(0)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(1005, started.requestCode)
        // Robolectric does not launch started activities, so the subject screen is built from the
        // captured intent.
        val subject = start(SubjectActivity::class.java, started.intent)
        val pics = subject.findViewById<PicRecyclerView>(R.id.recycler_view)
        assertEquals(listOf(101, 102, 103, 104), pics.pics!!.map { it.num })
        // The subject screen gets window focus and a second of looper time before its grid is
        // tapped.
        subject.onWindowFocusChanged(true)
        idle(1000)
        pics.tap(0)
        dialogClick(R.id.coloring)
        val draw = shadowOf(subject).nextStartedActivityForResult
        assertEquals(1006, draw.requestCode)
        assertEquals(5L, draw.intent.getLongExtra("pid", 0)) // picture 101
        drawingReturns(subject, draw.intent)
        subject.onBackPressed()
        idle(1000)
        assertTrue(subject.isFinishing)
        assertEquals(3002, shadowOf(subject).resultCode)
    }

    @Test
    fun worksListsAReturnedWorkAndDeletesAWork() {
        // Paths under /none do not exist; only the row matters.
        val first = Work(null, 1L, 1L, "/none/i", "/none/t", "/none/r", "/none/p", null, null, false)
        WorkRepository().saveWork(first)
        val works = mine(0).page<WorksFragment>()
        val list = works.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        // Tapping a work opens ContinueDialog; new_add then coloring starts a drawing with request
        // 1001.
        list.tap(0)
        dialogClick(R.id.new_add)
        dialogClick(R.id.coloring)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(1001, started.requestCode)
        val second = drawingReturns(main, started.intent)
        assertEquals(2, list.adapter!!.itemCount)
        // Position 0 now holds the returned work, so that is the one deleted.
        list.tap(0)
        dialogClick(R.id.delete) // ContinueDialog
        dialogClick(R.id.delete) // DeleteConfirmDialog
        assertEquals(listOf(first.id), WorkRepository().getAllWorks().map { it.id })
        // Deleting a work also removes its files.
        assertFalse(File(second.imagePath).exists())
        assertEquals(1, list.adapter!!.itemCount)
        // A drawing begun on a subject page comes back as 1005.
        WorkRepository().saveWork(Work(null, 5L, 2L, null, null, null, null, null, null, false))
        // The result is delivered for request 1005 directly, and the list picks up the row saved
        // just before.
        shadowOf(main).callOnActivityResult(1005, 3002, Intent())
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun collectionListsAPictureCollectedOnHome() {
        // Position 10 is picture 1; collecting it adds it to the Collection page.
        grid.tap(10)
        dialogClick(R.id.collect)
        dialogClick(R.id.cancel)
        val collection = mine(1).page<CollectionFragment>()
        val list = collection.view!!.findViewById<PicRecyclerView>(R.id.recycler_view)
        assertEquals(listOf(1), list.pics!!.map { it.num })
        assertEquals(View.VISIBLE, list.visibility)
    }

    @Test
    fun drawerOpensTheTermsPolicyTutorialAndSubscriptionPages() {
        home.view!!.findViewById<View>(R.id.menu_nav).performClick()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // computeScroll drives the drawer's slide; ten 100 ms frames bring it fully open.
        repeat(10) { idle(100); drawer.computeScroll() } // the frames that move the drawer in
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT))
        // Each menu item starts an activity, which the test builds from the captured intent, in
        // the order terms, policy, tutorial, subscription.
        val pages = listOf(R.id.menu_term, R.id.menu_policy, R.id.menu_tutorial, R.id.menu_sub).map {
            main.findViewById<View>(it).performClick()
            val intent = shadowOf(main).nextStartedActivity
            start(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
        }
        // Pages without a web_view, such as the tutorial, map to null.
        val web = pages.map { (it.findViewById<View>(R.id.web_view) as? WebView)?.let { v -> shadowOf(v) } }
        assertEquals("file:///android_asset/html/terms.html", web[0]!!.lastLoadedUrl)
        assertEquals("file:///android_asset/html/policy.html", web[1]!!.lastLoadedUrl)
        val tutorial = pages[2].findViewById<ViewPager>(R.id.view_pager)
        assertEquals(4, tutorial.adapter!!.count)
        pages[2].findViewById<View>(R.id.next).performClick()
        assertEquals(1, tutorial.currentItem)
        val subscription = web[3]!!.lastLoadDataWithBaseURL.data
        // The page must show the price and have no "{" left in its HTML.
        assertTrue(subscription, subscription.contains("\$5.99") && !subscription.contains("{"))
    }

    @Test
    fun aSecondBackWithinTwoSecondsExits() {
        // The first back only shows the exit toast.
        main.onBackPressed()
        assertEquals(main.getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        var exit: Int? = null // System.exit is caught (surefire allows a SecurityManager)
        // checkExit records the status and throws, so System.exit cannot end the test JVM; the
        // empty checkPermission allows everything else, including removing this manager.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) { exit = status; throw SecurityException() }
        })
        try {
            main.onBackPressed()
        } catch (expected: SecurityException) {
        } finally {
            // Removed in finally, so other tests run without it.
            System.setSecurityManager(null)
        }
        assertEquals(0, exit)
        assertTrue(main.isFinishing)
    }
}
