/*
 * Separate callbacks for width and height changes, each receiving one integer.
 */
package com.learn.draw.sub.callback

interface SizeListener {

    fun onWidthChanged(width: Int)

    fun onHeightChanged(height: Int)
}
