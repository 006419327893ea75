/*
 * Serializable record of a drawing action: its point list, color, radius, brush name, area-control
 * flag, scale and line-brush flag.
 */
package com.learn.draw.sub.data

import java.io.Serializable

/**
 * 绘制行为记录数据
 *
 */
data class Action(var points: ArrayList<Point>, var color: Int, var radius: Int, var brushName: String, var areaCtrl: Boolean, var scale: Float, var isLineBrush: Boolean) : Serializable {

    companion object {
        private const val serialVersionUID = 5990939387657237756L
    }

    /**
     * Starts with no points, color 0, radius 3, scale 1 and the line-brush flag set.
     */
    constructor(brushName: String) : this(ArrayList(), 0, 3, brushName, false, 1f, true)

    constructor(color: Int, radius: Int) : this(ArrayList(), color, radius, "", false, 1f, true)
}
