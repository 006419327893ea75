/*
 * Callbacks from a colour picker: live colour changes while dragging, and a return to the previous
 * colour.
 */
package com.learn.draw.sub.callback

interface ColorPickListener {

    /**
     * Called while the user drags across the picker, and when the default color is tapped.
     */
    fun onColorChanged(color: Int)

    /**
     * The previous color was tapped: keep it and close.
     */
    fun onPrevColorPicked()
}
