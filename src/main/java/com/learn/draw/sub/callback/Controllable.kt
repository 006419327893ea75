/*
 * Contract with two parameterless calls, start and stop, for implementers to define.
 */
package com.learn.draw.sub.callback

interface Controllable {

    fun start()

    fun stop()
}
