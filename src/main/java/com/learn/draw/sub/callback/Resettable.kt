/*
 * A single parameterless reset call for implementers to define.
 */
package com.learn.draw.sub.callback

interface Resettable {

    fun reset()
}
