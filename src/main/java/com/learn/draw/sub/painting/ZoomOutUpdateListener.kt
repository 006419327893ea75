/*
 * Sets a PaintingView's translation and uniform scale to start plus delta times the animated
 * value. SvgView runs it from 1 down to 0, so the view moves from start plus delta back to the
 * start values, which are the layout's centre.
 */
package com.learn.draw.sub.painting

import android.animation.ValueAnimator

internal class ZoomOutUpdateListener constructor(
    private val view: PaintingView,
    private val startX: Float, private val deltaX: Float,
    private val startY: Float, private val deltaY: Float,
    private val startScale: Float, private val deltaScale: Float
) :
    ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        view.translationX = startX + deltaX * value
        view.translationY = startY + deltaY * value
        view.scaleX = startScale + deltaScale * value
        view.scaleY = startScale + deltaScale * value
    }
}
