/*
 * Android Path that also carries two integers, fixed once at construction.
 */
package com.learn.draw.sub.data

import android.graphics.Path

class IndexedPath: Path {
    val first: Int

    val second: Int

    constructor(first: Int, second: Int) {
        this.first = first
        this.second = second
    }
}
