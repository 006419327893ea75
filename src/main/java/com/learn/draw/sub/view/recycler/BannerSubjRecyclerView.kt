/*
 * Shows subjects as a horizontal banner of full-width pages with a row of indicator dots drawn
 * over them, and reports taps and scroll offsets to an ItemListener. Scrolling, flinging and the
 * scroll listener all share the running scrollX and currentItem. Snapping depends on
 * computeItemOffset matching the gaps that SpacingDecoration adds, and draw() reads currentItem to
 * pick the bright dot.
 */
package com.learn.draw.sub.view.recycler

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixtafen.nativead.NativeAdWrapAdapter
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.ItemListener
import com.learn.draw.sub.database.entity.Subject
import com.learn.draw.sub.util.ImageLoader
import com.learn.draw.sub.widget.BannerBgView
import com.learn.draw.sub.widget.CoverImageView
import java.io.File
import kotlin.math.abs

/**
 *
 * 主页-Banner的RecyclerView
 */
class BannerSubjRecyclerView(context: Context, var subjects: ArrayList<Subject>, activity: Activity?) : RecyclerView(context), View.OnClickListener {

    /**
     * Gap at the outer edges of the first and last items; SpacingDecoration and computeItemOffset
     * must use the same values or snapping misses its targets.
     */
    val startEndItemDecoration = 0
    val centerItemDecoration = 0

    /**
     * Created in init and kept so that resetToStart can notify it directly, even when the
     * RecyclerView's adapter is a wrapper around it.
     */
    var mAdapter: SubjectAdapter? = null

    var mPicListener: ItemListener? = null
    /**
     * Index of the highlighted dot, set by snapping, flinging and resetToStart.
     */
    var currentItem: Int = 0

    /**
     * Running horizontal offset in pixels, built only by adding each dx in onScrolled and cleared
     * in resetToStart.
     */
    private var scrollX = 0

    private val screenWidth: Int = context.resources.displayMetrics.widthPixels
    private val itemHeight: Int = context.resources.getDimensionPixelSize(R.dimen.dimen_180dp)

    private val imageLoader: ImageLoader = ImageLoader.getInstance()

    private val dotPaint = Paint()
    private val shadowPaint = Paint()
    private val indicatorSize = resources.getDimensionPixelSize(R.dimen.dimen_24dp).toFloat()
    private var indicatorY: Float = 0f
    private var dotRadius: Float = 0f
    private var shadowRadius: Float = 0f
    private var dotSpacing: Float = 0f
    private var indicatorStartX: Float = 0f

    init {
        dotPaint.style = Paint.Style.FILL
        dotPaint.isAntiAlias = true
        dotPaint.color = Color.WHITE

        shadowPaint.style = Paint.Style.FILL
        shadowPaint.isAntiAlias = true
        shadowPaint.color = Color.BLACK
        shadowPaint.alpha = 25

        indicatorY = (itemHeight - resources.getDimensionPixelSize(R.dimen.dimen_9dp)).toFloat()
        dotRadius = resources.getDimensionPixelSize(R.dimen.dimen_3dp).toFloat()
        shadowRadius = resources.getDimensionPixelSize(R.dimen.dimen_4dp).toFloat()
        dotSpacing = resources.getDimensionPixelSize(R.dimen.dimen_10dp).toFloat()
        // Centres the dot row, e.g. width 1080, 5 subjects, spacing 30: (1080 - 4*30) / 2 = 480,
        // so the dots run from 480 to 600 around 540.
        indicatorStartX = (screenWidth - (subjects.size - 1) * dotSpacing) / 2f

        // Full screen width by itemHeight, so each page fills the view horizontally.
        val params = RecyclerView.LayoutParams(screenWidth, itemHeight)
        mAdapter = SubjectAdapter()

        // When both settings are off, the adapter is wrapped in the imported wrapper, built from
        // the activity, mAdapter, the item_top_banner layout and these params; otherwise mAdapter
        // is used directly.
        if (!AppSettings.instance.isStickerEnabled && !AppSettings.instance.isRulerEnabled) {
            setAdapter(NativeAdWrapAdapter.a(activity, mAdapter, R.layout.item_top_banner).a().a(params).b())
            (adapter as NativeAdWrapAdapter<RecyclerView.ViewHolder>).a(true)
        } else {
            setAdapter(mAdapter)
        }

        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        addItemDecoration(SpacingDecoration())
        addOnScrollListener(ScrollListener())
        onFlingListener = FlingListener()
    }

    /**
     * Returns to the first page. scrollX and currentItem are cleared after the jump so the snap
     * logic and the dots agree with position 0.
     */
    fun resetToStart() {
        mAdapter?.notifyDataSetChanged()
        (layoutManager as LinearLayoutManager).scrollToPosition(0)
        scrollX = 0
        currentItem = 0
    }

     /**
      * Returns the scrollX at which the item at position rests. With screenWidth 1080 and zero
      * decorations, position 2 of 4 gives 1080 + 1*1080 = 2160, and the last position, 3, gives
      * 1080*3 = 3240.
      */
     private fun computeItemOffset(position: Int): Int {
        if (position == 0) {
            return 0
        }
        return when {
            position < adapter.itemCount - 1 -> screenWidth + (position - 1) * (screenWidth + (centerItemDecoration * 2))
            position == adapter.itemCount - 1 -> (screenWidth + (centerItemDecoration * 2)) * position
            else -> 1
        }
    }

    /**
     * Only the mask view, tagged with its holder in bind, is handled. A negative adapterPosition
     * means the holder is no longer bound.
     */
    override fun onClick(v: View?) {
        if (v != null && v.id == R.id.mask) {
            if ((v.tag as SubjectHolder).adapterPosition < 0) return
            val cover = (v.tag as SubjectHolder).getCoverImage()
            // Adds the left edges of the cover's first three ancestors and the tops of its first
            // five, giving the cover's position relative to an outer ancestor for the listener.
            val left = cover.left + (cover.parent as View).left + (cover.parent.parent as View).left
            val top = cover.top + (cover.parent as View).top + (cover.parent.parent as View).top + (cover.parent.parent.parent as View).top + (cover.parent.parent.parent.parent as View).top
            // When the adapter is wrapped, the holder position is first passed through the wrapper
            // before it is reported.
            val position = (if (adapter is NativeAdWrapAdapter<*>) (adapter as NativeAdWrapAdapter<RecyclerView.ViewHolder>).a((v.tag as SubjectHolder).adapterPosition) else (v.tag as SubjectHolder).adapterPosition)
            mPicListener?.onItemBound(position, true, cover.parent as View, left, top, cover.width, cover.height)
        }
    }

    /**
     * Draws the children first, then paints the dots on top. Each dot sits on a slightly larger,
     * faint black circle.
     */
    override fun draw(canvas: Canvas?) {
        super.draw(canvas)

        for (i in 0 until adapter.itemCount) {
            if (i == currentItem) {
                dotPaint.alpha = 255
            } else {
                dotPaint.alpha = 120
            }

            canvas?.drawCircle(indicatorStartX + i * dotSpacing, indicatorY, shadowRadius, shadowPaint)
            canvas?.drawCircle(indicatorStartX + i * dotSpacing, indicatorY, dotRadius, dotPaint)
        }
    }

    private inner class SpacingDecoration : RecyclerView.ItemDecoration() {

        /**
         * Only the outer edges of the first and last items get startEndItemDecoration; every other
         * edge gets centerItemDecoration.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State?) {
            val itemPosition = parent.getChildAdapterPosition(view)

            // -1 is RecyclerView.NO_POSITION, for example a view being removed; such a view gets
            // no offsets.
            if (itemPosition == -1) {
                return
            }

            outRect.left = if (itemPosition == 0) startEndItemDecoration else centerItemDecoration
            outRect.right = if (itemPosition == parent.adapter.itemCount - 1) startEndItemDecoration else centerItemDecoration
        }

    }

    private inner class ScrollListener : RecyclerView.OnScrollListener() {

        /**
         * Snaps only once scrolling stops. The smoothScrollBy below ends in another idle state,
         * which then returns at the alignment check.
         */
        override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    val layoutManager: LinearLayoutManager = this@BannerSubjRecyclerView.layoutManager as LinearLayoutManager
                    val position: Int = layoutManager.findFirstVisibleItemPosition()
                    // Checks the first visible item and up to two after it, clamped to the last
                    // index.
                    val endPosition: Int = Math.min(position + 2, adapter.itemCount - 1)

                    // Already resting exactly on an item: nothing to snap
                    for (index in position .. endPosition) {
                        val offset: Int = computeItemOffset(index)

                        if (scrollX == offset) {
                            return
                        }
                    }

                    // Picks the nearer of the first visible item and the next one. With scrollX
                    // 1500 and position 1: left = 1080 - 1500 = -420 and right = 2160 - 1500 =
                    // 660, so it scrolls by -420 and currentItem becomes 1.
                    val left: Int = computeItemOffset(position) - scrollX
                    val right: Int = computeItemOffset(position + 1) - scrollX
                    val scroll: Int = if (abs(left) < abs(right)) left else right
                    currentItem = if (scroll == left) position else position + 1

                    // position + 1 can pass the end when the last item is first visible.
                    if (currentItem >= adapter.itemCount) {
                        currentItem = adapter.itemCount - 1
                    }

                    if (scroll != 0) {
                        smoothScrollBy(scroll, 0)
                    }

                }
            }

        }

        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
            scrollX += dx
            mPicListener?.onItemMoved(scrollX)
        }

    }

    private inner class FlingListener : RecyclerView.OnFlingListener() {

        /**
         * Returns true so RecyclerView does no fling of its own; the banner moves one page at
         * most. A positive velocityX moves to the next item, anything else settles on the first
         * visible one.
         */
        override fun onFling(velocityX: Int, velocityY: Int): Boolean {
            val layoutManager: LinearLayoutManager = this@BannerSubjRecyclerView.layoutManager as LinearLayoutManager
            var position: Int = layoutManager.findFirstVisibleItemPosition()

            if (velocityX > 0) {
                position++
            }
            if (position >= adapter.itemCount) {
                position = adapter.itemCount - 1
            }

            currentItem = position
            smoothScrollToPosition(position)
            return true
        }

    }

    /**
     * Holds the views of one page. Its mask forwards clicks to the enclosing view's onClick.
     */
    inner class SubjectHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val coverImage = itemView.findViewById(R.id.img) as CoverImageView
        private val maskView = itemView.findViewById(R.id.mask) as View
        private val titleView = itemView.findViewById(R.id.title) as TextView
        private val buttonView = itemView.findViewById(R.id.button) as View
        private val bannerBg = itemView.findViewById(R.id.banner_bg) as BannerBgView

        fun getCoverImage(): CoverImageView {
            return coverImage
        }

        init {
            maskView.setOnClickListener(this@BannerSubjRecyclerView)
        }

        fun bind(position: Int) {
            // The tag is set before the range check so that onClick can always read the holder,
            // even when nothing is bound.
            maskView.setTag(this)

            if (position < 0 || position >= subjects.size) {
                return
            }

            val item = subjects[position]
            bannerBg.setData(item.bannerBgData, item.bannerBgStyle)
            coverImage.color = item.coverColor

            val buttonBg = buttonView.background
            val parent = buttonView.parent

            // Button colour: a CardView parent gets it as its card colour, an existing background
            // is tinted with SRC_IN, and otherwise it becomes a plain background colour.
            if (parent is CardView) {
                parent.setCardBackgroundColor(item.buttonColor)
            } else if (buttonBg != null) {
                buttonBg.setColorFilter(item.buttonColor, PorterDuff.Mode.SRC_IN)
            } else {
                buttonView.setBackgroundColor(item.buttonColor)
            }

            // Shows the first string of the array stored under titleKey. If the map or the key is
            // missing, the text is set to null.
            val titles = AppSettings.instance.stringArrayMap?.get(item.titleKey)
            titleView.text = titles?.get(0)
            val coverUrl = item.path

            if (coverUrl.startsWith("gs://") || coverUrl.startsWith("local://")) {
                val coverPath = (context.filesDir.absolutePath + File.separator + "cover" + File.separator + coverUrl.substring(coverUrl.indexOf("://") + 3))
                imageLoader.loadCover(item, coverImage, coverPath)
            } else {
                imageLoader.display(coverUrl, coverImage)
            }
        }

    }

    inner class SubjectAdapter : RecyclerView.Adapter<SubjectHolder>() {

        /**
         * Decoded once per adapter and handed to every cover view it creates.
         */
        private val coverColorBitmap: Bitmap
        private val coverTopBitmap: Bitmap
        private val coverMaskBitmap: Bitmap

        init {
            coverColorBitmap = BitmapFactory.decodeResource(resources, R.drawable.cover_color)
            coverTopBitmap = BitmapFactory.decodeResource(resources, R.drawable.cover_top)
            coverMaskBitmap = BitmapFactory.decodeResource(resources, R.drawable.cover_mask)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubjectHolder {
            // Inflated with no parent, so the layout params are set explicitly to a full-width,
            // itemHeight page.
            val itemView = View.inflate(context, R.layout.item_banner_subject, null)
            itemView.layoutParams = RecyclerView.LayoutParams(screenWidth, itemHeight)

            itemView.findViewById<CoverImageView>(R.id.img).setResBitmap(coverTopBitmap, coverMaskBitmap, coverColorBitmap)

            return SubjectHolder(itemView)
        }

        override fun getItemCount(): Int {
            return subjects.size
        }

        override fun onBindViewHolder(holder: SubjectHolder, position: Int) {
            holder.bind(position)
        }

    }

}
