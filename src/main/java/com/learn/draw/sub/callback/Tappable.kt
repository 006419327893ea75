/*
 * A single parameterless tap callback for implementers to define.
 */
package com.learn.draw.sub.callback

interface Tappable {

    fun onTap()
}
