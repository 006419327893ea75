/*
 * Holds app-wide settings as mutable fields of a single object; App.onCreate sets packageName, and
 * the other fields keep the defaults shown until code assigns them.
 */
package com.learn.draw.sub

import java.util.HashMap

object AppSettings {

        val instance: AppSettings
                get() = this
        /**
         * instance and instanceFn both return the object itself; the JVM name instanceFn avoids a
         * clash with the getter generated for instance.
         */
        @JvmName("instanceFn")
        fun getInstance() = this

        var packageName: String? = null

        var adHeight = 0
        var versionCode = 0

        var firstVersionCode = 0
        var lastVersionCode = 0
        var versionName: String? = null

        var adjustEnabled = false
        var isRulerEnabled = false
        var areaCtrlEnabled = false
        var isUploadEnabled = true
        var isStickerEnabled = false
        var isWandEnabled = false

        /** The canvas is square: this is its side in px. */
        var canvasSize = 0

        var trainingVersion = 0

        var timeoutSeconds = 30

        var language = "en"
        var country = "US"

        var languageVersion = 0
        var stringArrayMap: HashMap<Int, Array<String>>? = null
        var stringMap: HashMap<String, String>? = null

}
