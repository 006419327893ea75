/*
 * Thin line brush with a 1dp pixel radius and a spacing of 1. Its minimum distance between
 * accepted points shrinks as the scale set through setScale grows.
 */
package com.learn.draw.sub.brush

import android.content.Context
import com.learn.draw.sub.R
import com.learn.draw.sub.data.Action

class LineBrush2(context: Context) : Brush<Action>(context) {
    private val lineWidth: Float = context.resources.getDimensionPixelSize(R.dimen.dimen_1dp).toFloat()
    private var minPointDistance = 20f

    override fun createAction(): Action {
        return Action(javaClass.name)
    }

    override fun getRadius(): Float = lineWidth

    override fun getMinDistance(): Float {
        return minPointDistance
    }

    override fun setScale(scale: Float) {
        super.setScale(scale)
        // For example, scale 2 gives 10 and scale 4 gives 5; before any setScale call the value
        // stays 20.
        minPointDistance = 20f / scale
    }

    //间隙
    override fun getSpacing(): Float = 1f

    override fun isDotEnabled(): Boolean {
        return false
    }

}
