/*
 * Lists the drawing tools and the string each one stores as its brush name.
 */
package com.learn.draw.sub.widget

import com.learn.draw.sub.brush.CrayonBrush
import com.learn.draw.sub.brush.EraserBrush
import com.learn.draw.sub.brush.GestureLineBrush
import com.learn.draw.sub.brush.GlowGestureLineBrush
import com.learn.draw.sub.brush.GlowLine2Brush
import com.learn.draw.sub.brush.GlowLineBrush
import com.learn.draw.sub.brush.LineBrush
import com.learn.draw.sub.brush.LineBrush2
import com.learn.draw.sub.brush.MarkerBrush
import com.learn.draw.sub.brush.PathSmoothBrush
import com.learn.draw.sub.brush.PencilBrush

/**
 * The drawing tools. clsName is what Action.brushName holds: the brush class that BrushLoader
 * creates, or for the bucket a name that is no class.
 */
enum class PenEnum(val clsName: String) {
    Bucket("bucket"),
    /**
     * ::class.java.name gives the package-qualified class name. Moving or renaming a brush class
     * therefore changes this string, and Action.brushName values made before would no longer
     * match.
     */
    Pencil(PencilBrush::class.java.name),
    Crayon(CrayonBrush::class.java.name),
    Marker(MarkerBrush::class.java.name),
    Line(LineBrush::class.java.name),
    Line2(LineBrush2::class.java.name),
    PathSmooth(PathSmoothBrush::class.java.name),
    GlowLine(GlowLineBrush::class.java.name),
    GlowLine2(GlowLine2Brush::class.java.name),
    GestureLine(GestureLineBrush::class.java.name),
    GlowGestureLine(GlowGestureLineBrush::class.java.name),
    /**
     * Eraser is a brush class too, so BrushLoader creates it like the drawing pens.
     */
    Eraser(EraserBrush::class.java.name)
}
