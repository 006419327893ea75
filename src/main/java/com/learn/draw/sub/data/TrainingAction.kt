/*
 * One stroke as an ordered list of points, with its color, width and a negative state code for
 * normal, undo or redo.
 */
package com.learn.draw.sub.data

class TrainingAction : ArrayList<Point> {

    companion object {
        const val STATE_NORMAL = -1
        const val STATE_UNDO = -2
        const val STATE_REDO = -3
    }

    var color: Int

    var width: Int

    var state: Int

    constructor(color: Int, width: Int, state: Int) : super() {
        this.color = color
        this.width = width
        this.state = state
    }

    constructor(color: Int, width: Int) {
        this.color = color
        this.width = width
        state = STATE_NORMAL
    }

    /**
     * Built from a state alone, the action has color 0, width 0 and no points.
     */
    constructor(state: Int) {
        this.color = 0
        this.width = 0
        this.state = state
    }
}
