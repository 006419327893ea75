/*
 * Callbacks for a slide to an integer position and for a parameterless prepare step.
 */
package com.learn.draw.sub.callback

interface Slidable {

    fun onSlide(position: Int)

    fun onPrepare()
}
