/*
 * Overlays a short dark-to-clear gradient at the top after the list draws, while hasShadow is set
 * and the list is scrolled.
 */
package com.learn.draw.sub.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import com.learn.draw.sub.R

/**
 * A RecyclerView that draws a thin shadow along its top edge once its content is scrolled up
 * under that edge.
 */
open class TopShadowRecyclerView(context: Context, attrs: AttributeSet?, defStyle: Int) :
    RecyclerView(context, attrs, defStyle) {
    var hasShadow = true
    private val shadowHeight = resources.getDimensionPixelSize(R.dimen.dimen_4dp).toFloat()
    private val shadowPaint = Paint().apply {
        // Black at alpha 60 on the top edge, fading to transparent at shadowHeight, the same
        // height as the rect drawn.
        shader = LinearGradient(0f, 0f, 0f, shadowHeight, Color.argb(60, 0, 0, 0), Color.TRANSPARENT, Shader.TileMode.CLAMP)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // Drawn after super.draw so it lies over the children; a scroll offset of 0 means the
        // content is at its top.
        if (hasShadow && computeVerticalScrollOffset() > 0) {
            canvas.drawRect(0f, 0f, width.toFloat(), shadowHeight, shadowPaint)
        }
    }
}
