/*
 * Mutable 2D point with a timestamp, used for velocity between samples and for vector math either
 * in place or on copies.
 */
package com.learn.draw.sub.data

import java.io.Serializable
import kotlin.math.sqrt

data class Point(
    var x: Float,
    var y: Float,
    var time: Long
) : Serializable {

    constructor() : this(0f, 0f, 0L)

    constructor(x: Float, y: Float) : this(x, y, 0L)

    /**
     * Distance divided by half the time gap, so 10 units across 4 time units gives 5; a null
     * previous point or equal times give 0 instead of dividing by zero.
     */
    public fun velocityFrom(pre: Point?): Float {
        return if (pre != null && time != pre.time) distanceTo(pre) / ((time - pre.time) * 0.5F) else 0F
    }

    private fun distanceTo(point: Point?): Float {
        if (point == null) {
            return 0F
        }
        val dx = point.x - x
        val dy = point.y - y
        return sqrt(dx * dx + dy * dy)
    }

    fun copy(factor: Float): Point {
        return Point(x * factor, y * factor, time)
    }

    /**
     * Mutates this point and returns it, so calls can be chained.
     */
    fun add(v: Point): Point {
        x += v.x
        y += v.y
        return this
    }

    fun scl(factor: Float): Point {
        x *= factor
        y *= factor
        return this
    }

    /**
     * Drops the timestamp (time becomes 0), unlike copy(factor), which keeps it.
     */
    fun copy(): Point {
        return Point(x, y)
    }

    companion object {
        private const val serialVersionUID = -4007644216693312505L
    }
}
