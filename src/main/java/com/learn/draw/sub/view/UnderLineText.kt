/*
 * Text view that underlines its text by setting the underline flag on its own text paint before
 * each draw, so the flag is back on even if the paint's flags are replaced between draws.
 */
package com.learn.draw.sub.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView

class UnderLineText : TextView {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas?) {
        // 加下划线
        paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG
        super.onDraw(canvas)
    }
}
