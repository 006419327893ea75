/*
 * Maps each sticker to its drawable and a fixed saved index, with a lookup from that index back to
 * the drawable.
 */
package com.learn.draw.sub.widget

import com.learn.draw.sub.R

/**
 * One sticker image. indexNum is what a saved ChartletData keeps (resIndex), so it must never change.
 */
enum class ChartletDataEnum(val resId: Int, val indexNum: Int) {
    Circle1(R.drawable.sticker_circle_1, 0),
    Circle2(R.drawable.sticker_circle_2, 1),
    Triangle1(R.drawable.sticker_triangle_1, 2),
    Triangle2(R.drawable.sticker_triangle_2, 3),
    Square1(R.drawable.sticker_square_1, 4),
    Square2(R.drawable.sticker_square_2, 5);

    /**
     * findResId scans all six entries: index 3 gives Triangle2's drawable, and index 9 gives null.
     */
    companion object {
        /** The drawable of a saved sticker index, or null for an unknown one. */
        fun findResId(index: Int): Int? = values().firstOrNull { it.indexNum == index }?.resId
    }
}
