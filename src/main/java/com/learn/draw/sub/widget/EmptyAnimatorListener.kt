package com.learn.draw.sub.widget

import android.animation.AnimatorListenerAdapter

/**
 * An animator listener whose callbacks all do nothing; subclasses override only the ones they need.
 */
open class EmptyAnimatorListener : AnimatorListenerAdapter()
