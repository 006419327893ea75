/*
 * Callbacks for a size change with child count and item height, and for each item laid out with
 * its bounds.
 */
package com.learn.draw.sub.callback

import android.view.View

interface LayoutListener {

    fun onSizeChanged(childCount: Int, itemHeight: Int)

    fun onItemLaidOut(position: Int, index: Int, item: View,
                      left: Int, top: Int, right: Int, bottom: Int)
}
