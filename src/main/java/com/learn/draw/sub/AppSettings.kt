package com.learn.draw.sub

import java.util.HashMap

/**
 * Process-wide mutable state with no persistence here; every field returns to these defaults when
 * the process restarts.
 */
object AppSettings {

        var imagePath: String? = null

        var colorIndex = 0
        var brushSize = 0

        var toolIndex = 0
        var lastMode = 0
        var fontName: String? = null

        var adjustEnabled = false
        var rulerEnabled = false
        var areaCtrlEnabled = false
        var tutorialShown = true
        var stickerEnabled = false
        var wandEnabled = false

        var orientation = 0

        var zoomLevel = 0

        var timeoutSeconds = 30

        var language = "en"
        var country = "US"

        var pageIndex = 0
        var stringArrayMap: HashMap<Int, Array<String>>? = null
        var stringMap: HashMap<String, String>? = null

}
