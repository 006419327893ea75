/*
 * Binds either a single color or the multicolor option onto a ColorItemView. Each bind stores the
 * holder in the view's tag and passes on the type value.
 */
package com.learn.draw.sub.viewholder

import android.support.v7.widget.RecyclerView
import com.learn.draw.sub.view.ColorItemView

class ColorViewHolder(private val colorItemView: ColorItemView) : RecyclerView.ViewHolder(colorItemView) {

    fun bindColor(color: Int, type: Int) {
        colorItemView.tag = this@ColorViewHolder
        colorItemView.type = type
        colorItemView.setColor(color)
    }

    fun bindColorful(type: Int) {
        colorItemView.tag = this@ColorViewHolder
        colorItemView.type = type
        colorItemView.setColorful()
    }
}
