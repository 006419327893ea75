/*
 * Screen-geometry helpers: a hit test that checks a touch against a view in screen coordinates,
 * and a lookup of the full display height.
 */
package com.learn.draw.sub.util

import android.content.Context
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

object ViewUtils {

    private val gameName = "tic_tac_toe"
    fun isTouchInside(view: View, ev: MotionEvent): Boolean {

        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]

        // Compares raw screen coordinates with the view's on-screen top-left corner, using its
        // size times scaleX and scaleY; the comparisons are strict, so a touch on the edge counts
        // as outside.
        if ((ev.rawX) > x && ev.rawX < (x + view.width * view.scaleX)
                && (ev.rawY) > y && ev.rawY < (y + view.height * view.scaleY)) {
            return true
        }
        return false
    }

    fun getRealScreenHeight(context: Context): Int {
        // Calls Display.getRealMetrics through reflection to get the full display height; if any
        // exception is thrown, it prints the stack trace and returns 0.
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val dm = DisplayMetrics()
        var realHeight = 0
        try {
            val c = Class.forName("android.view.Display")
            val method = c.getMethod("getRealMetrics", DisplayMetrics::class.java)
            method.invoke(display, dm)
            realHeight = dm.heightPixels
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return realHeight
    }
}
