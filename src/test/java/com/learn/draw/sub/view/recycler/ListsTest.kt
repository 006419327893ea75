/*
 * Robolectric tests of four RecyclerViews. Each test fills a view with entities and lays it out at
 * 1080×1920 so its holders exist. It then checks what each item shows, and that a tap on an item's
 * mask reaches a listener with that item's position. The grid and works list report taps through
 * sizeListener into taps. The subject row reports through an ItemListener.
 */
package com.learn.draw.sub.view.recycler

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixtafen.nativead.NativeAdWrapAdapter
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.ItemListener
import com.learn.draw.sub.callback.SizeListener
import com.learn.draw.sub.database.entity.Picture
import com.learn.draw.sub.database.entity.Subject
import com.learn.draw.sub.database.entity.Work
import com.learn.draw.sub.util.ImageLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    /**
     * JUnit 4 makes a new instance per test method, so each test gets its own activity and an
     * empty taps list.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val taps = ArrayList<Int>()
    private val sizeListener = object : SizeListener {
        // The views hand a tapped item's position to onWidthChanged, so taps reads [1] after item
        // 1 is tapped.
        override fun onWidthChanged(width: Int) { taps.add(width) }
        override fun onHeightChanged(height: Int) {}
    }

    private fun <T : RecyclerView> laidOut(view: T): T {
        activity.setContentView(view)
        // Measured and laid out by hand so the RecyclerView binds its holders now rather than on a
        // later frame.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
        return view
    }

    /**
     * Throws when no laid-out holder has that position, so the test fails at the missing item.
     */
    private fun RecyclerView.item(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun pictureGridMarksLockedNewAndCollectedPicturesAndReportsATap() {
        val pics = arrayListOf(
            Picture(1, null, null, 4, "/none/1.png", 5),          // free, newest version
            Picture(2, null, null, 8, "/none/2.png", 5),          // locked, collected, newest version
            Picture(3, null, null, 16 or 0x100, "/none/3.png", 3)) // unlocked and opened, older
        val grid = PicRecyclerView(activity)
        grid.setData(pics, activity)
        grid.setPicListener(sizeListener, null)
        laidOut(grid)
        // The adapter is wrapped for native ads, yet positions 0 to 2 are the three pictures in
        // order, so no ad item sits among them.
        assertTrue(grid.adapter is NativeAdWrapAdapter<*>)
        assertEquals(listOf(false, true, false), (0..2).map { grid.item(it).shown(R.id.coin) })
        assertEquals(listOf(true, true, false), (0..2).map { grid.item(it).shown(R.id.new_tag) })
        assertEquals(listOf(false, true, false), (0..2).map { grid.item(it).shown(R.id.collect) })
        grid.item(1).findViewById<View>(R.id.mask).performClick()
        assertEquals(listOf(1), taps)
        // An insertion told to the grid's own adapter reaches the list through the ad wrapper.
        pics.add(0, Picture(4, null, null, 0, "/none/4.png", 6))
        grid.notifyPicsInserted(1)
        laidOut(grid)
        // Four pictures give four items, so the wrapper adds no ad item here.
        assertEquals(4, grid.adapter!!.itemCount)
        assertTrue(grid.item(0).shown(R.id.coin))
        // a second setData lays the cells out where the first did
        val right = grid.item(1).right
        grid.setData(pics, activity)
        laidOut(grid)
        assertEquals(right, grid.item(1).right)
    }

    @Test
    fun worksListShowsEachPreviewAndReportsATap() {
        val preview = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // Cached under the key the list looks up for /works/2.png. ImageLoader is a singleton, so
        // the entry outlives this test.
        ImageLoader.getInstance().cacheBitmap(ImageLoader.getInstance().toMd5Key("/works/2.png"), preview)
        val works = arrayListOf(Work().apply { previewPath = "/works/1.png" }, Work().apply { previewPath = "/works/2.png" })
        val list = WorkRecyclerView(activity, null)
        list.setData(works, activity)
        list.setPicListener(sizeListener)
        laidOut(list)
        assertEquals(2, list.childCount)
        // assertSame checks that the ImageView holds the very cached Bitmap, not a reload or a
        // copy.
        assertSame(preview, (list.item(1).findViewById<ImageView>(R.id.img).drawable as BitmapDrawable).bitmap)
        list.item(1).findViewById<View>(R.id.mask).performClick()
        assertEquals(listOf(1), taps)
    }

    @Test
    fun subjectRowShowsTitlesAndReportsATapWithTheCoverSize() {
        // A global map keyed by each Subject's first argument, since both subjects share the
        // second: 1 gives Shapes and 2 gives Animals.
        AppSettings.stringArrayMap = hashMapOf(1 to arrayOf("Shapes"), 2 to arrayOf("Animals"))
        val subjects = arrayListOf(Subject(1, 1, 0, 0, -0x10000, null, "/none/s1.png", 0, 6),
            Subject(2, 1, 0, 0, -0xff0100, null, "/none/s2.png", 0, 6))
        val bound = ArrayList<List<Int>>()
        val row = SubjectsRecyclerView(activity)
        row.mPicListener = object : ItemListener {
            override fun onItemBound(position: Int, selected: Boolean, view: View, left: Int, top: Int, right: Int, bottom: Int) {
                bound.add(listOf(position, right, bottom))
            }
            override fun onItemRemoved(position: Int) {}
            override fun onItemMoved(position: Int) {}
            override fun onClear() {}
        }
        row.setData(subjects)
        laidOut(row)
        assertEquals(listOf("Shapes", "Animals"), (0..1).map { row.item(it).findViewById<TextView>(R.id.title).text.toString() })
        row.item(1).findViewById<View>(R.id.mask).performClick()
        val cover = row.item(1).findViewById<View>(R.id.img)
        // There is only one entry, from the tap, so binding itself reports nothing. Right and
        // bottom carry the cover's width and height.
        assertEquals(listOf(listOf(1, cover.width, cover.height)), bound)
        assertTrue(cover.width > 0)
    }

    @Test
    fun subjectListHeadsTheSameMonthOfAnotherYearApart() {
        val list = SubjectListRecyclerView(activity)
        // Read as days since 1970-01-01, 17793 is 19 September 2018 and 17793 − 365 = 17428 is 19
        // September 2017. That is the same month, one year apart.
        list.setData(arrayListOf(Subject(1, 1, 0, 0, 0, null, "/none/s1.png", 17793, 6),
            Subject(2, 1, 0, 0, 0, null, "/none/s2.png", 17793 - 365, 6)))
        // September 2018 and September 2017: header, row, divider, header, row
        assertEquals(5, list.adapter!!.itemCount)
    }
}
