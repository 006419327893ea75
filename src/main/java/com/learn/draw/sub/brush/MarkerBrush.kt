/*
 * Bitmap stamp brush that uses the maobi drawable. Size and spacing both grow with pointScale, and
 * spacing always stays a quarter of the size (0.1 against 0.4).
 */
package com.learn.draw.sub.brush

import android.content.Context
import com.learn.draw.sub.R
import com.learn.draw.sub.data.Action

class MarkerBrush(context: Context) : BitmapBrush<Action>(context) {
    override fun createAction(): Action {
        return Action(javaClass.name)
    }

    override fun getBrushSize(): Float = 0.4f * pointScale
    override fun getSpacing(): Float = 0.1f * pointScale//间隙

    override fun getDrawableId(): Int {
        return R.drawable.maobi
    }
}
