/*
 * Creates a brush by reflection from a fully qualified class name through its single-Context
 * constructor, printing the stack trace and returning null on any failure.
 */
package com.learn.draw.sub.util

import android.content.Context
import com.learn.draw.sub.brush.Brush
import com.learn.draw.sub.data.Action

object BrushLoader {
    fun createBrush(context: Context, brushName: String): Brush<Action>? {
        return try {
            val cls = Class.forName(brushName)
            val ctor = cls.getDeclaredConstructor(
                Context::class.java
            )
            ctor.newInstance(context) as Brush<Action>
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
