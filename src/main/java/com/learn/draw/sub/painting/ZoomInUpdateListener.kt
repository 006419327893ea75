/*
 * Sets a PaintingView's translation to start plus delta times the animator's float value, and sets
 * one scale on both axes the same way. SvgView runs it from 0 to 1, so the view moves from its
 * start values to the zoomed-in position on the next group.
 */
package com.learn.draw.sub.painting

import android.animation.ValueAnimator

internal class ZoomInUpdateListener constructor(
    private val view: PaintingView,
    private val startX: Float,
    private val deltaX: Float,
    private val startY: Float,
    private val deltaY: Float,
    private val startScale: Float,
    private val deltaScale: Float
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        view.translationX = startX + deltaX * value
        view.translationY = startY + deltaY * value
        view.scaleX = startScale + deltaScale * value
        view.scaleY = startScale + deltaScale * value
    }
}
