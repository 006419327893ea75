/*
 * Shows one sticker cell made of the sticker image, a selection overlay and an optional state
 * badge. The three views are looked up once when the holder is created, and each bind stores the
 * holder in the item's tag.
 */
package com.learn.draw.sub.viewholder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.learn.draw.sub.R

class StickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
    private val imageView = itemView.findViewById<ImageView>(R.id.img)
    private val selectedView = itemView.findViewById<View>(R.id.selected)
    private val stateView = itemView.findViewById<ImageView>(R.id.sticker_state)

    fun bindSticker(resId: Int, isSelected: Boolean, state: Int){
        itemView.tag = this@StickerViewHolder
        imageView.isSelected = isSelected
        imageView.setImageResource(resId)
        // INVISIBLE rather than GONE keeps the cell's layout unchanged when selection toggles.
        selectedView.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        // state: 0 hides the badge, 1 shows the ad badge, 2 shows the heart badge
        when(state) {
            // Any other state value leaves the badge as the recycled view last showed it.
            0 -> stateView.visibility = View.INVISIBLE
            1 -> {
                stateView.visibility = View.VISIBLE
                stateView.setImageResource(R.drawable.tag_ic_ad_stickers)
            }
            2 -> {
                stateView.visibility = View.VISIBLE
                stateView.setImageResource(R.drawable.tag_ic_heart_stickers)
            }
        }
    }

}
