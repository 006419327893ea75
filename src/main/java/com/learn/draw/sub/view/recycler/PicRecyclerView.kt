/*
 * Shows picture thumbnails in a grid, optionally preceded by eight fixed header rows: a banner
 * pager, a subjects strip, a chosen-pictures strip, titles and divider lines. setData stores the
 * lists, builds the header views when bannerSubs is non-null, creates a PicAdapter and installs it
 * either directly or wrapped in a NativeAdWrapAdapter. PicAdapter maps positions to view types,
 * SpanLookup makes header rows full width, and SpacingDecoration sets each row's margins. Clicks
 * on grid cells are turned back into indices into pics and sent to picListener.onWidthChanged, and
 * the running scroll offset goes to onHeightChanged. setData must run before the notify methods,
 * because they only reach an adapter once it exists.
 */
package com.learn.draw.sub.view.recycler

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ixtafen.nativead.NativeAdWrapAdapter
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.ItemListener
import com.learn.draw.sub.callback.SizeListener
import com.learn.draw.sub.database.entity.Picture
import com.learn.draw.sub.database.entity.Subject
import com.learn.draw.sub.util.ImageLoader
import com.learn.draw.sub.util.PackageUtils
import com.learn.draw.sub.util.SdkInitializer
import com.learn.draw.sub.widget.TopShadowRecyclerView
import java.io.File

class PicRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : TopShadowRecyclerView(context, attrs, defStyleAttr), View.OnClickListener {

    private var picListener: SizeListener? = null
    private var moreListener: ItemListener? = null
    var mAdapter: PicAdapter? = null
    private var isScrolling = false
    private var isSlowScroll = false
    var pics: ArrayList<Picture>? = null
    var chosen: ArrayList<Picture>? = null
    private var scrollOffset = 0
    var bannerSubs: ArrayList<Subject>? = null
    var subjects: ArrayList<Subject>? = null
    var mBannerPager: BannerSubjRecyclerView? = null
    var mSubjectsView: SubjectsRecyclerView? = null
    var chosenRecyclerView: CarefullyChosenRecyclerView? = null
    /**
     * Equals the eight fixed positions handled in getItemViewType; setData sets it to 0 when there
     * is no header, so grid index arithmetic then starts at position 0.
     */
    private var headerCount = 8
    private var imageLoader: ImageLoader = ImageLoader.getInstance()
    var hasAd = true
    private var hasHeader = true
    var showCollect = true
    /**
     * Starts at -1 and only changes when setData or notifyPicsInserted sees a non-empty list;
     * PicHolder.bind compares each picture's version with it.
     */
    private var newTagVersion = -1
    /**
     * Three columns on large screens, otherwise two; this value drives the span lookup, the cell
     * size and the column logic in SpacingDecoration.
     */
    private val spanCount = if (PackageUtils.isLargeScreen(context)) 3 else 2
    private var gridManager: GridLayoutManager? = GridLayoutManager(getContext(), spanCount)
    /**
     * Assigned in the init block from dimen_8dp, after the property initializers above have run;
     * it is used for cell size, title padding and item offsets.
     */
    private var spacing: Int
    fun setData(pictures: ArrayList<Picture>, activity: Activity?) {
        setData(pictures, null, null, null, activity)
    }

    /**
     * Precondition: when bannerSubs is non-null, subjects and chosen must also be non-null, or the
     * create methods throw on their non-null assertions.
     */
    fun setData(
        pictures: ArrayList<Picture>, bannerSubs: ArrayList<Subject>?, subjects: ArrayList<Subject>?,
        chosen: ArrayList<Picture>?, activity: Activity?
    ) {
        this.chosen = chosen
        this.pics = pictures
        this.bannerSubs = bannerSubs
        this.subjects = subjects
        // A version of 0 becomes -1 so that pictures with version 0 never show the new tag. An
        // empty list keeps the previous newTagVersion.
        if (pictures.size > 0) {
            // pictures sharing the first picture's version get the "new" tag
            newTagVersion = pictures[0].getVersion()
            if (newTagVersion == 0) {
                newTagVersion = -1
            }
        }
        hasHeader = bannerSubs != null
        // The header views are built before PicAdapter so that onCreateViewHolder finds them
        // rather than falling back to empty Views.
        if (hasHeader) {
            createBannerPager(activity)
            createSubjectsView()
            createChosenView()
        } else {
            headerCount = 0
        }
        // Subtracts the horizontal margins and splits the rest evenly. For two columns the
        // decoration gives 2s+s and s+2s, which is 6 spacings, matching spanCount*2+2; with a
        // width of 1080 and spacing 24 this is (1080-144)/2 = 468 px.
        val cellSize = ((resources.displayMetrics.widthPixels - spacing * (spanCount * 2 + 2)) / spanCount)
        mAdapter = PicAdapter()
        // Ads are only considered when neither the sticker nor the ruler setting is on, and hasAd
        // is still true.
        val showAd = !(AppSettings.instance.isStickerEnabled || AppSettings.instance.isRulerEnabled)
        if (hasAd and showAd) {
            adapter = NativeAdWrapAdapter.a(activity, mAdapter, R.layout.item_ad)
                .a(headerCount).a(RecyclerView.LayoutParams(cellSize, cellSize)).b()
            (adapter as NativeAdWrapAdapter<*>).a(true)
        } else {
            adapter = mAdapter
        }
        // A second setData keeps the one decoration, so the offsets do not add up.
        if (itemDecorationCount == 0) addItemDecoration(SpacingDecoration())
    }

    /**
     * When the ruler setting is on, it reloads the online config and then checks the setting
     * again; if the setting has turned off and ads are allowed, mAdapter is wrapped in a fresh ad
     * adapter. When the setting is off and the current adapter is the ad wrapper, a() is called
     * only if the wrapper reports the same item count as mAdapter.
     */
    fun updateAdState(activity: Activity) {
        if (AppSettings.instance.isRulerEnabled) {
            SdkInitializer.loadOnlineConfig(context!!)

            if (!AppSettings.instance.isRulerEnabled) {
                val showAd = !(AppSettings.instance.isStickerEnabled || AppSettings.instance.isRulerEnabled)
                if (hasAd and showAd) {
                    val cellSize = ((resources.displayMetrics.widthPixels - spacing * (spanCount * 2 + 2)) / spanCount)
                    adapter = NativeAdWrapAdapter.a(activity, mAdapter, R.layout.item_ad)
                        .a(headerCount).a(RecyclerView.LayoutParams(cellSize, cellSize)).b()
                    (adapter as NativeAdWrapAdapter<*>).a(true)
                }
            }
        } else if (adapter is NativeAdWrapAdapter<*>) {
            val itemCount = adapter.itemCount
            if (mAdapter != null && itemCount == mAdapter?.itemCount) {
                (adapter as NativeAdWrapAdapter<*>).a()
            }
        }
        Log.i("testTag","updateAdState${adapter.itemCount} ${mAdapter?.itemCount} ${adapter is NativeAdWrapAdapter<*>}")
    }

    private fun createBannerPager(activity: Activity?) {
        // bannerSubs is non-null here because hasHeader was set from it just before.
        mBannerPager = BannerSubjRecyclerView(context, bannerSubs!!, activity)
        val height = context.resources.getDimensionPixelSize(R.dimen.dimen_180dp)
        mBannerPager?.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height)
        // moreListener may still be null here; setPicListener pushes it to the header views later
        // if needed.
        mBannerPager?.mPicListener = moreListener
    }

    private fun createSubjectsView() {
        mSubjectsView = SubjectsRecyclerView(context)
        mSubjectsView?.setData(subjects!!)
        mSubjectsView?.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        mSubjectsView?.mPicListener = moreListener
    }

    private fun createChosenView() {
        chosenRecyclerView = CarefullyChosenRecyclerView(context, chosen!!)
        chosenRecyclerView?.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT
        )
        chosenRecyclerView?.mPicListener = moreListener
    }

    fun notifyPicsInserted(count: Int) {
        if ((pics?.size ?: 0) > 0) {
            newTagVersion = pics!![0].getVersion()
            if (newTagVersion == 0) {
                newTagVersion = -1
            }
        }
        // New pictures are assumed to be inserted at the start of pics, directly after the header
        // rows. newTagVersion is recomputed because the first picture may have changed.
        mAdapter?.notifyItemRangeInserted(headerCount, count)
    }

    /**
     * position is an index inside the chosen strip's own adapter, not a position in this grid.
     */
    fun notifyChosenChanged(position: Int) {
        chosenRecyclerView?.adapter?.notifyItemChanged(position)
    }

    fun notifyPicChanged(index: Int) {
        // index is an index into pics, shifted past the header rows.
        mAdapter?.notifyItemChanged(index + headerCount)
    }

    /**
     * Resets the banner pager to its start and tells the subjects strip that count items were
     * inserted; the outer adapter is not notified.
     */
    fun refreshBanners(count: Int) {
        mBannerPager?.resetToStart()
        mSubjectsView?.notifyItemsInserted(count)
    }

    /**
     * Grid cell masks carry their PicHolder in the tag, set in bind, so the clicked cell can be
     * mapped back to an index into pics. The subject_more button in the subjects title row calls
     * moreListener.onClear.
     */
    override fun onClick(v: View?) {
        if (v != null && v.id == R.id.mask && v.tag != null) {
            // Under the ad wrapper, the holder's adapter position is passed through the wrapper's
            // a() before the header rows are subtracted.
            val index = if (adapter is NativeAdWrapAdapter<*>) {
                val holder = v.tag as PicHolder
                (adapter as NativeAdWrapAdapter<*>).a(holder.adapterPosition) - (if (hasHeader) headerCount else 0)
            } else{
                val holder = v.tag as PicHolder
                holder.adapterPosition - (if(hasHeader) headerCount else 0)
            }
            picListener?.onWidthChanged(index)
        } else if (v != null && v.id == R.id.subject_more) moreListener?.onClear()
    }

    /**
     * Header views that already exist get moreListener here; views created later read the field in
     * the create methods, so either call order works.
     */
    fun setPicListener(picListener: SizeListener, moreListener: ItemListener?) {
        this.picListener = picListener
        this.moreListener = moreListener
        mBannerPager?.mPicListener = moreListener
        chosenRecyclerView?.mPicListener = moreListener
        mSubjectsView?.mPicListener = moreListener
    }

    fun scrollBannerBy(dx: Int) {
        mBannerPager?.scrollBy(dx, 0)
    }

    /**
     * isScrolling is true only while a fling settles, and false when idle or dragging.
     * scrollOffset sums every dy, so scrolling down 30 and back up 10 reports 20 to
     * onHeightChanged.
     */
    private inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(rv: RecyclerView, state: Int) {
            when (state) {
                RecyclerView.SCROLL_STATE_IDLE, RecyclerView.SCROLL_STATE_DRAGGING -> isScrolling = false
                RecyclerView.SCROLL_STATE_SETTLING -> isScrolling = true
            }
        }

        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
            isSlowScroll = Math.abs(dy) < 100
            scrollOffset += dy
            picListener?.onHeightChanged(scrollOffset)
        }
    }

    /**
     * Header rows span all columns so each takes a full line; every picture takes one column.
     */
    private inner class SpanLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return if (hasHeader && position < headerCount) spanCount else 1
        }
    }

    private inner class SimpleHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Views are looked up once per holder and reused on each bind.
     */
    private inner class PicHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val maskView: View = itemView.findViewById(R.id.mask)
        private val collectView: View = itemView.findViewById(R.id.collect)
        private val newTagView: View = itemView.findViewById(R.id.new_tag)
        private val coinView: View = itemView.findViewById(R.id.coin)
        private val imageView: ImageView = itemView.findViewById(R.id.img)
        fun bind(i: Int) {
            // Set before the range check, so the mask always points at the current holder for
            // onClick.
            maskView.tag = this
            // An index past the end of pics, or a null list, returns early and leaves the cell's
            // previous contents as they are.
            if (i >= if (pics != null) pics!!.size else 0) return
            val picture = if(pics != null) pics!![i] else null
            // The coin badge is hidden for free or unlocked pictures, and for every picture when
            // the sticker setting is on; otherwise it is shown in the selected state.
            if (picture != null && picture.isFree() || picture != null && picture.isUnlocked() || AppSettings.instance.isStickerEnabled) coinView.visibility = View.INVISIBLE
            else {
                picture?.getPrice()
                coinView.visibility = View.VISIBLE
                coinView.isSelected = true
            }
            collectView.visibility = if (picture != null && picture.isCollected() && showCollect) View.VISIBLE else View.INVISIBLE
            // The new tag needs an unopened picture whose version equals newTagVersion;
            // showCollect set to false hides both this tag and the collect badge.
            newTagView.visibility = if (picture != null && !picture.isOpened() && picture.getVersion() == newTagVersion && showCollect) View.VISIBLE else View.INVISIBLE
            // A cached bitmap is used directly; otherwise the image is cleared first, so a
            // recycled cell never shows the previous picture while loading.
            val bitmap = imageLoader.getBitmap(picture?.getThumbPath())
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap)
            } else {
                if (isScrolling && isSlowScroll) {
                }
                imageView.setImageBitmap(null)
                if (picture?.getThumbPath() != null) {
                    imageLoader.display(picture?.getThumbPath(), imageView)
                } else {
                    // Covers without a thumb path are rendered to filesDir/svg/svg_<number>.png. The
                    // directory is created on first use.
                    val cacheFile = File(context.filesDir, "svg")
                    if (!cacheFile.exists()) cacheFile.mkdir()
                    val imgPath = cacheFile.absolutePath + File.separator + "svg_" + (if(picture != null) picture.number else null) + ".png"
                    imageLoader.loadPictureCover(picture, imageView, imgPath)
                }
            }
        }

        init {
            // Every mask click is sent to the enclosing view's onClick.
            maskView.setOnClickListener(this@PicRecyclerView)
        }
    }

    inner class PicAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                // Each header type wraps the single view instance built in setData; a plain empty
                // View stands in if that view was never created.
                ViewType.Banner -> SimpleHolder(mBannerPager ?: View(context))
                ViewType.Title -> {
                    val view = TextView(context)
                    view.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.dimen_18sp).toFloat())
                    // The left padding of 2 spacings lines the title text up with the left margin
                    // of the first grid column.
                    view.setPadding(spacing * 2, 0, 0, 0)
                    SimpleHolder(view)
                }
                ViewType.SubjectsTitle ->

                    SimpleHolder(View.inflate(context, R.layout.item_subject_more, null).apply {
                        findViewById<View>(R.id.subject_more).setOnClickListener(this@PicRecyclerView)
                    })
                ViewType.Subjects -> {
                    SimpleHolder(mSubjectsView ?: View(context))
                }
                ViewType.Chosen -> {
                    SimpleHolder(chosenRecyclerView ?: View(context))
                }
                ViewType.Line -> {
                    SimpleHolder(View(context).apply {
                        // An opaque light grey divider, 1dp tall and full width.
                        setBackgroundColor(Color.argb(255, 0xe4, 0xe4, 0xe4))
                        layoutParams = RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT,
                            resources.getDimensionPixelSize(R.dimen.dimen_1dp)
                        )
                    })
                }
                else -> {
                    // Grid cells are square, cellSize on both sides, computed the same way as in
                    // setData.
                    val cellSize = ((resources.displayMetrics.widthPixels - spacing * (spanCount * 2 + 2)) / spanCount)
                    PicHolder(View.inflate(context, R.layout.item_pic, null).apply { layoutParams = RecyclerView.LayoutParams(cellSize, cellSize) })
                }
            }
        }

        /**
         * With a header, the first headerCount (8) positions are fixed rows in this order: banner,
         * subjects title, subjects, line, title, chosen, line, title. headerCount must stay equal to the
         * number of cases here.
         */
        override fun getItemViewType(position: Int): Int {
            return if (hasHeader) when (position) {
                0 -> ViewType.Banner
                1 -> ViewType.SubjectsTitle
                2 -> ViewType.Subjects
                3, 6 -> ViewType.Line
                4, 7 -> ViewType.Title
                5 -> ViewType.Chosen
                else -> ViewType.Grid
            } else {
                ViewType.Grid
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            // Header rows other than titles need no binding, because their views fill themselves
            // from the data given when they were created.
            val type = getItemViewType(i)
            when (type) {
                ViewType.Title -> {
                    if (i == 1) (holder.itemView as TextView).setText(R.string.home_subject)
                    // Positions 4 and 7 are the title rows for the chosen strip and the library
                    // grid.
                    if (i == 4) (holder.itemView as TextView).setText(R.string.home_chosen)
                    if (i == 7) (holder.itemView as TextView).setText(R.string.home_library)
                }
                // Shifts the adapter position past the header, so position 8 binds pics[0] when
                // there is a header.
                ViewType.Grid -> (holder as PicHolder).bind(i - (if (hasHeader) headerCount else 0))
                else -> {
                }
            }
        }

        override fun getItemCount(): Int {
            // With a header, 10 pictures give 18 items; without one, 10.
            return (pics?.size ?: 0) + if (hasHeader) headerCount else 0
        }
    }

    /**
     * Header rows get zero horizontal offsets so they run the full width, plus a per-row vertical
     * gap. Grid cells get one spacing between neighbours and two at the outer edges.
     */
    private inner class SpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
            val index = parent?.getChildAdapterPosition(view) ?: -1
            // Views that are no longer bound to a position, such as ones being removed, report -1
            // and get no offsets.
            if (index < 0) return
            if (hasHeader && index < headerCount) {
                outRect?.left = 0
                outRect?.right = 0
                when (index) {
                    0 -> {
                        // The banner row's top gap leaves room above the first row.
                        outRect?.top = resources.getDimensionPixelSize(R.dimen.dimen_56dp)
                        outRect?.bottom = 0
                    }
                    1 -> {
                        outRect?.top = resources.getDimensionPixelSize(R.dimen.dimen_18dp)
                        outRect?.bottom = resources.getDimensionPixelSize(R.dimen.dimen_6dp)
                    }
                    2 -> {
                        outRect?.top = 0
                        outRect?.bottom = 0
                    }
                    3 -> {
                        outRect?.top = resources.getDimensionPixelSize(R.dimen.dimen_6dp)
                        outRect?.bottom = 0
                    }
                    4 -> {
                        outRect?.top = resources.getDimensionPixelSize(R.dimen.dimen_18dp)
                        outRect?.bottom = resources.getDimensionPixelSize(R.dimen.dimen_6dp)
                    }
                    5 -> {
                        outRect?.top = 0
                        outRect?.bottom = 0
                    }
                    6 -> {
                        outRect?.top = resources.getDimensionPixelSize(R.dimen.dimen_14dp)
                        outRect?.bottom = 0
                    }
                    7 -> {
                        outRect?.top = resources.getDimensionPixelSize(R.dimen.dimen_18dp)
                        outRect?.bottom = resources.getDimensionPixelSize(R.dimen.dimen_14dp)
                    }

                }
            } else {
                // Column within the grid, not the adapter. With 8 header rows and 2 columns, index
                // 9 is pics[1], column 1, so it gets the wider right margin.
                val column = (index - headerCount) % spanCount
                when (column) {
                    0 -> {
                        outRect?.left = 2 * spacing
                        outRect?.right = spacing
                    }
                    spanCount - 1 -> {
                        outRect?.left = spacing
                        outRect?.right = 2 * spacing
                    }
                    else -> {
                        outRect?.left = spacing
                        outRect?.right = spacing
                    }
                }
                // Compares this cell's row with the row of the last item. With 8 header rows, 2
                // columns and an item count of 13, index 12 gives row 2 and the last row is
                // (13-8-1)/2 = 2, so it gets a bottom of 2 spacings.
                if ((index - headerCount) / spanCount != ((adapter?.itemCount ?: 0) - headerCount - 1) / spanCount) outRect?.bottom = spacing
                else outRect?.bottom = 2 * spacing
                // Under a header, the first grid row has no top gap, because the library title
                // above already adds 14dp below it; without a header the grid starts 2 spacings
                // down.
                if (index < if (hasHeader) headerCount + spanCount else spanCount) {
                    if (hasHeader) outRect?.top = 0
                    else outRect?.top = 2 * spacing
                } else {
                    outRect?.top = spacing
                }
            }
        }
    }

    companion object {
        /**
         * Grid is the fallback type: any value not listed in onCreateViewHolder's when creates a
         * picture cell.
         */
        private object ViewType {
            const val Title = 1
            const val SubjectsTitle = 2
            const val Subjects = 3
            const val Chosen = 4
            const val Banner = 0
            const val Grid = 6
            const val Line = 5
        }
    }

    init {
        // The span lookup is set before the manager is attached, so header rows span full width
        // from the first layout.
        gridManager?.spanSizeLookup = SpanLookup()
        setLayoutManager(gridManager)
        spacing = resources.getDimensionPixelOffset(R.dimen.dimen_8dp)
        addOnScrollListener(ScrollListener())
        imageLoader = ImageLoader.getInstance()
    }
}
