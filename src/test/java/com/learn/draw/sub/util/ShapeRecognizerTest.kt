/*
 * Feeds ShapeRecognizer strokes built from coordinates: a sampled circle, closed polygons from
 * polygon(), a lens with two sharp tips and a zigzag scribble. For the scribble, tryRecognize
 * gives null while recognize falls back to a line from the first point to the last. Shapes are
 * judged by their bounds, their centre and the number of points that Path.approximate gives back.
 */
package com.learn.draw.sub.util

import com.learn.draw.sub.data.Point
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShapeRecognizerTest {

    /** A closed polygon through [corners], sampled every few pixels, as a finger draws it. */
    private fun polygon(vararg corners: Pair<Float, Float>): ArrayList<Point> {
        val points = ArrayList<Point>()
        for (i in corners.indices) {
            val (x0, y0) = corners[i]
            val (x1, y1) = corners[(i + 1) % corners.size]
            // Takes 20 evenly spaced samples per edge, starting at the edge's first corner; the
            // modulo makes the last edge return to corners[0].
            for (s in 0 until 20) points.add(Point(x0 + (x1 - x0) * s / 20, y0 + (y1 - y0) * s / 20))
        }
        // Ending on the first corner closes the stroke, so a triangle has 61 points.
        points.add(Point(corners[0].first, corners[0].second))
        return points
    }

    /**
     * Path.approximate returns (fraction, x, y) triples, so this counts points along the path: a
     * closed triangle gives its 3 corners plus the return to the start.
     */
    private fun vertices(shape: ShapeRecognizer.Shape) = shape.path.approximate(0.5f).size / 3

    @Test
    fun recognisesCircleTriangleAndSquare() {
        // 73 points in 5 degree steps around a radius-100 circle at (150, 150), with the last
        // point repeating the first.
        val circle = ArrayList((0..72).map { Point(150 + 100 * cos(it * Math.PI / 36).toFloat(), 150 + 100 * sin(it * Math.PI / 36).toFloat()) })
        val round = ShapeRecognizer.recognize(circle)
        assertEquals(150f, round.center.x, 5f)
        assertEquals(150f, round.center.y, 5f)
        // A width of 200 is the diameter.
        assertEquals(200f, round.bounds.width(), 10f)

        val triangle = ShapeRecognizer.recognize(polygon(50f to 250f, 150f to 50f, 250f to 250f))
        assertEquals(4, vertices(triangle))
        val square = ShapeRecognizer.recognize(polygon(50f to 50f, 250f to 50f, 250f to 250f, 50f to 250f))
        assertEquals(5, vertices(square))
        assertEquals(200f, square.bounds.width(), 1f)
    }

    @Test
    fun closedStrokeWithTwoSharpCornersIsNoCircle() {
        // A lens: two arcs meeting in sharp tips at (50, 150) and (250, 150), drawn from the top arc's middle.
        val r = 100 / sin(0.3)
        // With r = 100 / sin 0.3 and d = 100 / tan 0.3, circles of radius r centred at 150 ± d
        // cross at x = 150 ± 100, since r * r - d * d = 100 * 100.
        val d = 100 / tan(0.3)
        fun arc(cy: Double, from: Double, n: Int) = (0 until n).map { Point((150 + r * cos(from + it / 100.0)).toFloat(), (cy + r * sin(from + it / 100.0)).toFloat()) }
        // Samples step 0.01 rad: 30 cover half the top arc, 60 the whole bottom arc, and 31 run
        // back to the top arc's middle.
        assertNull(ShapeRecognizer.tryRecognize(ArrayList(arc(150 + d, -PI / 2, 30) + arc(150 - d, PI / 2 - 0.3, 60) + arc(150 + d, -PI / 2 - 0.3, 31))))
    }

    @Test
    fun scribbleBecomesALineFromFirstToLastPoint() {
        // 41 points from x 10 to 210 in steps of 5, alternating between y 10 and y 60.
        val scribble = ArrayList((0..40).map { Point(10f + it * 5, if (it % 2 == 0) 10f else 60f) })
        assertNull(ShapeRecognizer.tryRecognize(scribble))
        val line = ShapeRecognizer.recognize(scribble)
        assertEquals(2, vertices(line))
        assertEquals(10f, line.bounds.left)
        // The last point has the even index 40, so the line ends at (210, 10).
        assertEquals(210f, line.bounds.right)
    }

    @Test
    fun leavesTheStrokeItIsHandedUnchanged() {
        val stroke = polygon(50f to 50f, 250f to 50f, 250f to 250f, 50f to 250f)
        // Repeats the first point at the front of the stroke.
        stroke.add(0, Point(50f, 50f))
        // Deep copies, so a change to any Point object would show up in the comparison below.
        val before = ArrayList(stroke.map { it.copy() })
        assertNotNull(ShapeRecognizer.recognize(stroke))
        // Compared element by element with equals, the list must keep its length, its order and
        // its point values.
        assertEquals(before, stroke)
    }
}
