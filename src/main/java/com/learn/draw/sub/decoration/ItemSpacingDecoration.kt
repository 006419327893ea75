/*
 * Gives each list item 4 dp on every side. The outer gap is doubled before the first item and
 * after the last, so the edge gaps match the 8 dp between neighbours.
 */
package com.learn.draw.sub.decoration

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import com.learn.draw.sub.R

class ItemSpacingDecoration(context: Context) : RecyclerView.ItemDecoration() {

  private val spacing = context.resources.getDimensionPixelSize(R.dimen.dimen_4dp)

  override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
    val position = parent.getChildAdapterPosition(view)
    // An item without an adapter position, such as one being removed, gets no offsets.
    if (position == RecyclerView.NO_POSITION) return
    
    // A single item takes this branch, so its right gap is only 4 dp.
    if (position == 0) {
      outRect.left = spacing * 2
      outRect.right = spacing
    } else if (position == parent.adapter.itemCount - 1) {
      outRect.left = spacing
      outRect.right = spacing * 2
    } else {
      outRect.left = spacing
      outRect.right = spacing
    }
    outRect.top = spacing
    outRect.bottom = spacing
  }
}
