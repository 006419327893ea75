/*
 * Wraps one ValueAnimator that feeds SvgView.setPercent each frame. The setters chain and take
 * effect from the next start.
 */
package com.learn.draw.sub.widget

import android.animation.Animator
import android.animation.ValueAnimator
import com.learn.draw.sub.painting.SvgView

/**
 * Plays the hint stroke of an SvgView: drives its percent from 0 to 1 over the duration. The end
 * listener hears only a natural end, not a cancel.
 */
class SvgAnimator(private val view: SvgView) {

    interface OnEndListener {
        fun onEnd()
    }

    private val animator = ValueAnimator.ofFloat(0f, 1f)
    private var endListener: OnEndListener? = null
    /**
     * ValueAnimator calls onAnimationEnd after onAnimationCancel as well; this flag keeps a cancel
     * from reaching the end listener.
     */
    private var cancelled = false

    init {
        // animatedValue runs from 0 to 1 through the default easing interpolator, so the percent
        // eases in and out rather than growing evenly.
        animator.addUpdateListener { view.setPercent(it.animatedValue as Float) }
        animator.addListener(object : EmptyAnimatorListener() {
            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (!cancelled) {
                    endListener?.onEnd()
                }
            }
        })
    }

    fun setEndListener(listener: OnEndListener): SvgAnimator {
        endListener = listener
        return this
    }

    fun setStartDelay(delay: Long): SvgAnimator {
        animator.startDelay = delay
        return this
    }

    fun setDuration(duration: Int): SvgAnimator {
        animator.duration = duration.toLong()
        return this
    }

    /** True from start() on, start delay included, until the end or a cancel. */
    fun isRunning(): Boolean = animator.isStarted

    fun cancel() {
        animator.cancel()
    }

    fun start() {
        // Cleared on every start, so a run that follows a cancel reports its end again.
        cancelled = false
        animator.start()
    }
}
