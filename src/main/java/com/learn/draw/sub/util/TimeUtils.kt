/*
 * Converts a millisecond timestamp to a day count since the epoch in the default zone's standard
 * time.
 */
package com.learn.draw.sub.util

import java.util.TimeZone

object TimeUtils {

    fun getDayIndex(timeMillis: Long): Int {
        val tz = TimeZone.getDefault()
        val timeOfDay = (timeMillis + tz.rawOffset).toLong()
        return (timeOfDay / (24 * 3600 * 1000)).toInt()
    }
}
