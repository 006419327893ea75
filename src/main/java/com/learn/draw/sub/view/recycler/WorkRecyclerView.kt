/*
 * Lays out Work previews in a grid of two columns, or three on large screens, with square cells
 * sized from the display width. setData installs a fresh adapter over the list, and
 * SpacingDecoration spaces the cells to match that size. Taps on a cell's mask go to the
 * SizeListener as a position, and every scroll reports the running vertical offset to the same
 * listener.
 */
package com.learn.draw.sub.view.recycler

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.SizeListener
import com.learn.draw.sub.database.entity.Work
import com.learn.draw.sub.util.ImageLoader
import com.learn.draw.sub.util.PackageUtils

/**
 * The user's saved works as a grid of their previews. Adapter positions are indices into works.
 */
class WorkRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs), View.OnClickListener {
    var works: ArrayList<Work>? = null
    private var picListener: SizeListener? = null
    /**
     * Running sum of every dy since construction, kept across setData calls.
     */
    private var scrollOffset = 0
    private val spanCount = if (PackageUtils.isLargeScreen(context)) 3 else 2
    private val spacing = resources.getDimensionPixelOffset(R.dimen.dimen_8dp)
    private val imageLoader = ImageLoader.getInstance()

    init {
        layoutManager = GridLayoutManager(context, spanCount)
        addItemDecoration(SpacingDecoration())
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                scrollOffset += dy
                picListener?.onHeightChanged(scrollOffset)
            }
        })
    }

    fun setData(works: ArrayList<Work>, activity: Activity) {
        this.works = works
        // A new adapter rather than a notify: the grid drops its old holders and binds every cell
        // from the new list.
        adapter = WorkAdapter()
    }

    /**
     * A tap on row i calls onWidthChanged(i); scrolling reports the total offset to onHeightChanged.
     */
    fun setPicListener(listener: SizeListener) {
        picListener = listener
    }

    override fun onClick(v: View) {
        // The tag was set on the mask view in WorkHolder's init, because the mask, not the item
        // root, takes the click.
        val position = (v.tag as WorkHolder).adapterPosition
        if (position != NO_POSITION) picListener?.onWidthChanged(position)
    }

    private inner class WorkHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.img)

        init {
            // item_pic carries badges this grid does not use, so each holder hides them once.
            itemView.findViewById<View>(R.id.collect).visibility = View.INVISIBLE
            itemView.findViewById<View>(R.id.new_tag).visibility = View.INVISIBLE
            itemView.findViewById<View>(R.id.coin).visibility = View.INVISIBLE
            itemView.findViewById<View>(R.id.mask).apply {
                tag = this@WorkHolder
                setOnClickListener(this@WorkRecyclerView)
            }
        }

        fun bind(work: Work) {
            // display shows a cached preview at once; on a miss the view stays empty until it loads.
            imageView.setImageBitmap(null)
            imageLoader.display(work.preview, imageView)
        }
    }

    private inner class WorkAdapter : RecyclerView.Adapter<WorkHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkHolder {
            // The horizontal offsets add up to spacing times (2·spanCount + 2), so cells and gaps
            // fill the display width exactly. Example: width 1080, spacing 24, two columns: (1080
            // − 24·6) / 2 = 468 px per side, and 48 + 468 + 24 + 24 + 468 + 48 = 1080.
            val size = (resources.displayMetrics.widthPixels - spacing * (spanCount * 2 + 2)) / spanCount
            return WorkHolder(View.inflate(context, R.layout.item_pic, null).apply { layoutParams = RecyclerView.LayoutParams(size, size) })
        }

        override fun getItemCount() = works?.size ?: 0

        /**
         * works is non-null here because setData assigns it before it creates the adapter.
         */
        override fun onBindViewHolder(holder: WorkHolder, position: Int) = holder.bind(works!![position])
    }

    /**
     * The outer columns get twice the spacing on their screen edge, like the picture grid.
     */
    private inner class SpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
            val index = parent.getChildAdapterPosition(view)
            // A view being removed has no adapter position, so it gets no offsets.
            if (index < 0) return
            // Example with two columns: index 3 is column 1, so its left is spacing and its right
            // 2·spacing. Indices 0 and 1 form the first row and get the doubled top.
            val column = index % spanCount
            outRect.left = if (column == 0) 2 * spacing else spacing
            outRect.right = if (column == spanCount - 1) 2 * spacing else spacing
            outRect.top = if (index < spanCount) 2 * spacing else spacing
            outRect.bottom = spacing
        }
    }
}
