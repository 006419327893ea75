/*
 * Shows subjects as a horizontal strip of cover cards inside a row of an outer list. The adapter
 * binds each Subject to a holder whose click target carries the holder as its tag, and onClick
 * reads it back and reports to both listeners. scrollOffset tracks the total horizontal scroll and
 * is reported on each scroll with the outer row's position, so the outer list can keep it and pass
 * it back to setData.
 */
package com.learn.draw.sub.view.recycler

import android.content.Context
import android.graphics.BitmapFactory
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.ItemListener
import com.learn.draw.sub.callback.LayoutListener
import com.learn.draw.sub.database.entity.Subject
import com.learn.draw.sub.util.ImageLoader
import com.learn.draw.sub.widget.CoverImageView
import java.io.File

/**
 * A horizontal row of subject covers. A tap reports the subject's index with the cover's place in
 * the window and its size; scrolling reports the row's offset, which setData can restore.
 */
class SubjectsRecyclerView(context: Context) : RecyclerView(context), View.OnClickListener {
    private var subjects = ArrayList<Subject>()
    var mPicListener: ItemListener? = null
    var mSubjectListener: LayoutListener? = null
    /** The outer list's holder of this row, whose position is passed to mSubjectListener. */
    var holder: RecyclerView.ViewHolder? = null
    private var scrollOffset = 0
    private val spacing = resources.getDimensionPixelSize(R.dimen.dimen_8dp)
    /**
     * Two fifths of the screen width, for example 432 px on a 1080 px wide screen.
     */
    private val itemSize = resources.displayMetrics.widthPixels * 2 / 5
    private val imageLoader = ImageLoader.getInstance()

    init {
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        adapter = SubjectAdapter()
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // dx accumulates, so scrollOffset is the distance from the start, given that
                // setData set the right starting value.
                scrollOffset += dx
                mSubjectListener?.onSizeChanged(scrollOffset, holder?.adapterPosition ?: NO_POSITION)
            }
        })
    }

    fun setSubjects(subjects: ArrayList<Subject>) {
        // Swaps the list without notifying the adapter; notifyItemsInserted or setData makes it
        // redraw.
        this.subjects = subjects
    }

    fun setData(subjects: ArrayList<Subject>) = setData(subjects, 0)

    fun setData(subjects: ArrayList<Subject>, offset: Int) {
        this.subjects = subjects
        adapter!!.notifyDataSetChanged()
        // Every cell is as wide as the next one, so the offset gives the first cell and its shift.
        val step = itemSize + 2 * spacing
        (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(offset / step, -(offset % step))
        // With 432 px items and 16 px spacing, the step is 464, so an offset of 1000 scrolls to
        // item 2 shifted left 72. scrollOffset is set directly to the restored value.
        scrollOffset = offset
    }

    /**
     * count subjects were added at the start of the list.
     */
    fun notifyItemsInserted(count: Int) {
        adapter!!.notifyItemRangeInserted(0, count)
    }

    override fun onClick(v: View) {
        // The tag is the holder set on the mask view. The position is NO_POSITION while the item
        // is being removed or the data is changing, and the tap is then ignored.
        val index = (v.tag as SubjectHolder).adapterPosition
        if (index == NO_POSITION) return
        val cover = (v.tag as SubjectHolder).cover
        val location = IntArray(2)
        cover.getLocationInWindow(location)
        // Both listeners get the same cover geometry in window coordinates; the subject listener
        // also gets the outer row's position.
        mPicListener?.onItemBound(index, false, cover, location[0], location[1], cover.width, cover.height)
        mSubjectListener?.onItemLaidOut(index, holder?.adapterPosition ?: NO_POSITION, cover, location[0], location[1], cover.width, cover.height)
    }

    private inner class SubjectHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cover: CoverImageView = itemView.findViewById(R.id.img)
        private val titleView: TextView = itemView.findViewById(R.id.title)

        init {
            itemView.findViewById<View>(R.id.mask).apply {
                tag = this@SubjectHolder
                setOnClickListener(this@SubjectsRecyclerView)
            }
        }

        fun bind(subject: Subject) {
            cover.color = subject.coverColor
            // The title is the first string of the array stored under the subject's titleKey, or
            // null when the map or the key is missing.
            titleView.text = AppSettings.stringArrayMap?.get(subject.titleKey)?.get(0)
            val path = subject.path
            if (path.startsWith("gs://") || path.startsWith("local://")) {
                val file = File(File(context.filesDir, "cover"), path.substringAfter("://"))
                imageLoader.loadCover(subject, cover, file.absolutePath)
            } else {
                imageLoader.display(path, cover)
            }
        }
    }

    private inner class SubjectAdapter : RecyclerView.Adapter<SubjectHolder>() {
        /**
         * Decoded once per adapter and shared by every cover, not once per cell.
         */
        private val top = BitmapFactory.decodeResource(resources, R.drawable.cover_top)
        private val mask = BitmapFactory.decodeResource(resources, R.drawable.cover_mask)
        private val color = BitmapFactory.decodeResource(resources, R.drawable.cover_color)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubjectHolder {
            val itemView = View.inflate(context, R.layout.item_subject, null)
            // Fixed width with margins on both sides, which the step in setData assumes.
            itemView.layoutParams = RecyclerView.LayoutParams(itemSize, RecyclerView.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = spacing
                rightMargin = spacing
            }
            itemView.findViewById<CoverImageView>(R.id.img).setResBitmap(top, mask, color)
            return SubjectHolder(itemView)
        }

        override fun getItemCount() = subjects.size

        override fun onBindViewHolder(holder: SubjectHolder, position: Int) = holder.bind(subjects[position])
    }
}
