/*
 * Parses a small SVG holding a rectangle, a two-segment path and a circle into path groups scaled
 * to AppSettings.canvasSize. It also renders the same SVG into a bitmap with the cover renderer.
 * The first test reads group and path lengths; the second reads pixels where the circle lands and
 * where the margin stays empty.
 */
package com.learn.draw.sub.export

import android.graphics.Color
import com.learn.draw.sub.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import com.learn.draw.sub.util.SvgRenderer as CoverRenderer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SvgRendererTest {
    private val svg = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 100 50">
        <rect x="10" y="10" width="30" height="30" fill="none" stroke="#000"/>
        <path d="M60 10 L90 10 M60 40 L90 40" fill="none" stroke="#000"/>
        <circle cx="75" cy="25" r="5" fill="#f00"/></svg>"""

    @Test
    fun splitsAPictureIntoPathGroupsScaledToTheCanvas() {
        // canvasSize is global and used when SvgPathParser is built, so it is set first.
        AppSettings.canvasSize = 200
        val renderer = SvgPathParser(RuntimeEnvironment.getApplication(), svg)
        assertEquals(3, renderer.pathCount)
        // There is one group per element: the rect gives one path, the path's two M commands give
        // two, and the circle gives one.
        assertEquals(listOf(1, 2, 1), renderer.pathList.map { it.pathCount })
        // The 100x50 viewBox fits a 200 canvas at scale 2: the rect's outline is 4 * 60 long.
        assertEquals(240f, renderer.getPathGroup(0).getLength(), 1f)
        // The second subpath of group 1 runs from x 60 to 90: 30 units at scale 2 is 60.
        assertEquals(60f, renderer.getPathGroup(1).getPathLength(1), 1f)
    }

    @Test
    fun rendersAPictureCentredIntoABitmap() {
        val bitmap = CoverRenderer.renderSvg(svg, 100, 100)
        assertEquals(100, bitmap.width)
        // Scale 100/105 centres the 50 high viewBox vertically: the red dot lands near (72, 50).
        assertEquals(Color.RED, bitmap.getPixel(72, 50))
        // The picture is about 47.6 px high (50 * 100 / 105), which leaves about 26 px empty above
        // it, so y 5 stays transparent.
        assertEquals(0, bitmap.getPixel(50, 5))
    }
}
