/*
 * Item callbacks: binding with selection state and view bounds, removal or move by position, and
 * clearing.
 */
package com.learn.draw.sub.callback

import android.view.View

interface ItemListener {

    fun onItemBound(position: Int, selected: Boolean, view: View,
                   left: Int, top: Int, right: Int, bottom: Int)

    fun onItemRemoved(position: Int)

    fun onItemMoved(position: Int)

    fun onClear()
}
