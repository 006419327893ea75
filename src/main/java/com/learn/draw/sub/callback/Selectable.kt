package com.learn.draw.sub.callback

interface Selectable {

    /**
     * @return true if the item at [position] can be selected
     */
    fun canSelect(position: Int): Boolean

    /**
     * This empty companion lets other code add extension members called as Selectable.name.
     */
    companion object
}
