/*
 * Single callback that passes a new integer index to the implementer.
 */
package com.learn.draw.sub.callback

interface Indexable {

    fun onIndexChanged(index: Int)
}
