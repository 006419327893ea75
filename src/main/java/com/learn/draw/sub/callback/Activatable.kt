/*
 * Contract pairing a boolean active toggle with a parameterless release call.
 */
package com.learn.draw.sub.callback

interface Activatable {

    fun setActive(active: Boolean)

    fun release()
}
