/*
 * Thin solid line brush: its radius is 1dp rounded to whole pixels, stamps are spaced 1 apart, and
 * isDotEnabled reports false.
 */
package com.learn.draw.sub.brush

import android.content.Context
import com.learn.draw.sub.R
import com.learn.draw.sub.data.Action

class LineBrush(context: Context) : Brush<Action>(context) {
    private val lineWidth: Float = context.resources.getDimensionPixelSize(R.dimen.dimen_1dp).toFloat()

    override fun createAction(): Action {
        return Action(javaClass.name)
    }

    override fun getRadius(): Float = lineWidth

    //间隙
    override fun getSpacing(): Float = 1f

    override fun isDotEnabled(): Boolean = false

}
