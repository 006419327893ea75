/*
 * Callback for a clear event, or for nullable parsed SVG path groups with a total count.
 */
package com.learn.draw.sub.callback

import com.learn.draw.sub.export.SvgPathParser

interface DataListener {

    fun onDataCleared()

    fun onDataLoaded(pathGroups: List<SvgPathParser.PathGroup>?, totalPaths: Int)
}
