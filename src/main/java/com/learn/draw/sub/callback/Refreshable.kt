/*
 * A single parameterless refresh call for implementers to define.
 */
package com.learn.draw.sub.callback

interface Refreshable {

    fun refresh()
}
