/*
 * Passes stored SVG text through unchanged from both entry points.
 */
package com.learn.draw.sub.util

/**
 * Picture SVG text as stored. No cipher: the text is handed back unchanged.
 */
object StringCrypto {
    fun decode(text: String): String = text

    fun decryptStrToStr(text: String): String = decode(text)
}
