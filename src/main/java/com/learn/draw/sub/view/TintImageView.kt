/*
 * Image view that tints its drawable from a ColorStateList and picks the color again whenever the
 * drawable state changes. On wide screens that are not large, it can also shrink itself to a fixed
 * fraction of the screen width. Both settings come from XML attributes; the one-argument
 * constructor leaves them unset.
 */
package com.learn.draw.sub.view

import android.content.Context
import android.content.res.ColorStateList
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

import com.learn.draw.sub.R
import com.learn.draw.sub.util.PackageUtils

open class TintImageView : AppCompatImageView {
    private var tintList: ColorStateList? = null
    private var limitSize = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        readAttributes(context, attrs, defStyleAttr)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet, defStyleAttr: Int) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TintImageView, defStyleAttr, 0)
        tintList = typedArray.getColorStateList(R.styleable.TintImageView_tint)
        limitSize = typedArray.getBoolean(R.styleable.TintImageView_limit_size, false)
        typedArray.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Only limit_size views on screens that are not large, and wider than 380dp, are affected;
        // the side becomes 38/360 of the screen width in pixels, e.g. 1080 px at density 2.625 is
        // about 411dp and gives 114 px.
        if (!PackageUtils.isLargeScreen(context) && limitSize) {
            val displayMetrics = resources.displayMetrics
            val widthDp = displayMetrics.widthPixels / displayMetrics.density
            if (widthDp > 380) {
                val size = displayMetrics.widthPixels * 38 / 360
                setMeasuredDimension(size, size)
            }
        }
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // A stateless list keeps the color it was given when set.
        if (tintList != null && tintList!!.isStateful) {
            applyTint()
        }
    }

    fun setColorFilter(tint: ColorStateList) {
        tintList = tint
        // Falls back to 0 when the list has no entry for the current state.
        val color = tint.getColorForState(drawableState, 0)
        super.setColorFilter(color)
    }

    private fun applyTint() {
        // Calls the Int overload inherited from ImageView, not the ColorStateList overload above.
        setColorFilter(tintList!!.getColorForState(drawableState, 0))
    }

}
