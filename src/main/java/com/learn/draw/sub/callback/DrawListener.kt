/*
 * Per-frame callback receiving a timestamp, the view, an index, a width, a height and a color
 * picker height.
 */
package com.learn.draw.sub.callback

import android.view.View

interface DrawListener {

    fun onFrameDrawn(timeNanos: Long, view: View, index: Int,
                     width: Int, height: Int, colorPickerHeight: Int)
}
