package com.learn.draw.sub

import java.util.HashMap

/**
 * Process-wide mutable state with no persistence here; every field returns to these defaults when
 * the process restarts.
 */
object AppSettings {

        val instance: AppSettings
                get() = this
        @JvmName("instanceFn")
        fun getInstance() = this

        var imagePath: String? = null

        var colorIndex = 0
        var brushSize = 0

        var toolIndex = 0
        var lastMode = 0
        var fontName: String? = null

        var adjustEnabled = false
        var isRulerEnabled = false
        var areaCtrlEnabled = false
        var isTutorialShown = true
        var isStickerEnabled = false
        var isWandEnabled = false

        var orientation = 0

        /** The canvas is square: its side in px is orientation. */
        fun canvasSize() = orientation

        var zoomLevel = 0

        var timeoutSeconds = 30

        var language = "en"
        var country = "US"

        var pageIndex = 0
        var stringArrayMap: HashMap<Int, Array<String>>? = null
        var stringMap: HashMap<String, String>? = null

}
