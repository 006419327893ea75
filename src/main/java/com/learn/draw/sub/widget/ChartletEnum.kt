/*
 * Groups the sticker images into sets, each with an unlock type, a strip image, an analytics event
 * name and the ChartletDataEnum entries it holds.
 */
package com.learn.draw.sub.widget

import com.learn.draw.sub.R

/**
 * The sticker sets of the sticker strip. type: 0 free, 1 unlocked by a rewarded video, 2 by a
 * subscription. preId is the set's strip image, umengId its analytics event.
 */
enum class ChartletEnum(val type: Int, val preId: Int, val umengId: String, val data: Array<ChartletDataEnum>) {
    /**
     * A sticker's saved index comes from ChartletDataEnum, not from its place in these arrays.
     */
    Circles(0, R.drawable.sticker_tab_circle, "sticker_circles", arrayOf(ChartletDataEnum.Circle1, ChartletDataEnum.Circle2)),
    Triangles(1, R.drawable.sticker_tab_triangle, "sticker_triangles", arrayOf(ChartletDataEnum.Triangle1, ChartletDataEnum.Triangle2)),
    Squares(2, R.drawable.sticker_tab_square, "sticker_squares", arrayOf(ChartletDataEnum.Square1, ChartletDataEnum.Square2))
}
