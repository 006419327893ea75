/*
 * Contract for setting a loading flag and an integer progress value, and for hiding.
 */
package com.learn.draw.sub.callback

interface LoadingCallback {

    fun setLoading(loading: Boolean)

    fun setProgress(progress: Int)

    fun hide()
}
