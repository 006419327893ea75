/*
 * Serializable stamp placement: an x, y position, a resIndex and a time value.
 */
package com.learn.draw.sub.data

import java.io.Serializable

/**
 * 印章数据
 */
data class ChartletData(var x: Float, var y: Float, var resIndex: Int, var time: Long) : Serializable {
    companion object {
        private const val serialVersionUID = 1417581798206357338L
    }
}
