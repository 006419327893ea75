/*
 * Shows pictures as a horizontal, single-row strip of square tiles whose side is computed once
 * from the screen width when the view is built. PicAdapter creates each tile at that fixed size,
 * and ChosenHolder fills it from the shared pics list with lock, collection and cover state.
 * PicItemDecoration spaces the tiles and uses the same list's size to find the last one. A tap on
 * a tile's mask comes back to this view's onClick, which reports the tile's adapter position to
 * mPicListener.
 */
package com.learn.draw.sub.view.recycler

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.ItemListener
import com.learn.draw.sub.database.entity.Picture
import com.learn.draw.sub.util.ImageLoader
import com.learn.draw.sub.util.PackageUtils
import java.io.File

class CarefullyChosenRecyclerView(context: Context, pics: ArrayList<Picture>)
    : RecyclerView(context), View.OnClickListener {


    private val imageLoader = ImageLoader.getInstance()
    private val horizontalSpacing = resources.getDimensionPixelSize(R.dimen.dimen_8dp)
    private val verticalSpacing = resources.getDimensionPixelSize(R.dimen.dimen_8dp)
    private val sideSpacing = resources.getDimensionPixelSize(R.dimen.dimen_16dp)
    /**
     * Side length in pixels shared by every tile and fixed at construction: large screens fit 3.5
     * tiles into the remaining width, others 2.5.
     */
    private val itemSize: Int

    var pics: ArrayList<Picture> = pics
    var mPicListener: ItemListener? = null

    init {
        // Integer arithmetic: with widthPixels 1080, sideSpacing 48 and verticalSpacing 24, the
        // small-screen branch gives (1080 - 144) * 2 / 5 = 374 and the large-screen branch gives
        // (1080 - 192) * 2 / 7 = 253.
        itemSize = if (PackageUtils.isLargeScreen(context)){
            val spacing = sideSpacing + verticalSpacing * 6
            (resources.displayMetrics.widthPixels - spacing) * 2 / 7
        } else {
            val spacing = sideSpacing + verticalSpacing * 4
            (resources.displayMetrics.widthPixels - spacing) * 2 / 5
        }
        adapter = PicAdapter()
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        addItemDecoration(PicItemDecoration())
    }


    inner class PicAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

        override fun getItemCount(): Int {
            return pics.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder as ChosenHolder
            holder.bind(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = View.inflate(context, R.layout.item_pic, null)
            // The view is inflated without a parent, so these fixed square params replace whatever
            // size the layout file declares.
            val params = RecyclerView.LayoutParams(itemSize, itemSize)
            view.layoutParams = params
            return ChosenHolder(view)
        }

    }


    inner class ChosenHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView = itemView.findViewById<ImageView>(R.id.img)
        private val coinView = itemView.findViewById<View>(R.id.coin)
        private val collectView = itemView.findViewById<View>(R.id.collect)
        private val maskView = itemView.findViewById<View>(R.id.mask)
        private val newTagView = itemView.findViewById<View>(R.id.new_tag)

        init {
            // Every holder shares the outer view as click listener, and bind stores the holder
            // itself in the mask's tag so onClick can find its position.
            maskView.setOnClickListener(this@CarefullyChosenRecyclerView)
            newTagView.visibility = View.INVISIBLE
        }

        fun bind(position: Int) {
            maskView.tag = this
            val pic = pics[position]
            // Free, unlocked or sticker-enabled pictures show no coin; otherwise the coin shows,
            // selected for VIP pictures and unselected for the rest, so the two locked cases
            // differ only by selected state.
            if (pic.isFree() || pic.isUnlocked() || AppSettings.isStickerEnabled) {
                coinView.visibility = View.INVISIBLE
            } else if (pic.isVip()) {
                coinView.visibility = View.VISIBLE
                coinView.isSelected = true
            } else {
                coinView.visibility = View.VISIBLE
                coinView.isSelected = false
            }
            collectView.visibility = if (pic.isCollected()) View.VISIBLE else View.INVISIBLE
            val bitmap = imageLoader.getBitmap(pic.getUrl())
            if(bitmap != null){
                imageView.setImageBitmap(bitmap)
                return
            }
            // Cleared before loading so a recycled holder does not keep showing the previous
            // picture.
            imageView.setImageBitmap(null)
            if(pic.getUrl() != null){
                imageLoader.display(pic.getUrl(), imageView)
            } else {
                // Without a URL, the cover is loaded through a PNG path named by picture number under
                // filesDir/svg.
                val dir = File(context.filesDir, "svg")
                if (!dir.exists()) {
                    dir.mkdir()
                }
                // For example, picture number 12 gives <filesDir>/svg/svg_12.png.
                val path = "${dir.absolutePath}${File.separator}svg_${pic.number}.png"
                imageLoader.loadPictureCover(pic, imageView, path)
            }

        }

    }

    private inner class PicItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
            // A view without an adapter position, such as one being removed, reports a negative
            // position and gets no offsets set here.
            val position = parent?.getChildAdapterPosition(view) ?: -1
            if(position < 0){
                return
            }
            outRect?.top = verticalSpacing
            outRect?.bottom = verticalSpacing

            // A one-item list matches 0 first, so its right edge gets horizontalSpacing, not
            // sideSpacing.
            when (position) {
                0 -> {
                    outRect?.left = sideSpacing
                    outRect?.right = horizontalSpacing
                }
                pics.size - 1 -> {
                    outRect?.left = horizontalSpacing
                    outRect?.right = sideSpacing
                }
                else -> {
                    outRect?.left = horizontalSpacing
                    outRect?.right = horizontalSpacing
                }
            }

        }
    }

    override fun onClick(v: View?) {
        if(v == null){
            return
        }
        when(v.id){
            R.id.mask ->{
                if(v.tag != null){
                    // adapterPosition is read at click time, so it follows the holder after
                    // insertions or removals.
                    mPicListener?.onItemRemoved((v.tag as ChosenHolder).adapterPosition)
                }
            }
        }
    }

}
