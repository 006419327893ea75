/*
 * Single callback that passes an integer progress value to the implementer.
 */
package com.learn.draw.sub.callback

interface Progressable {

    fun onProgress(progress: Int)
}
