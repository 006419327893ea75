/*
 * A single parameterless callback, onDismiss, for implementers to define.
 */
package com.learn.draw.sub.callback

interface Dismissible {

    fun onDismiss()
}
