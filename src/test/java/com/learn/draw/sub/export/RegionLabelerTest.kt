/*
 * Checks RegionLabeler on a line mask drawn in code. It covers labels split by lines, crops of the
 * touched region filled with a colour, reuse of one labeler for a bigger picture, and null crops
 * for touches on a line or off the mask.
 */
package com.learn.draw.sub.export

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RegionLabelerTest {

    /** A 100x100 line mask: a square frame from 20 to 80 splits it into inside and outside. */
    private fun frame(): Bitmap {
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 4f; color = Color.BLACK }
        // A 4 px stroke centred on 20 and 80 covers about 18 to 22 and 78 to 82, which closes the
        // inside off from the outside.
        Canvas(bitmap).drawRect(20f, 20f, 80f, 80f, paint)
        return bitmap
    }

    @Test
    fun labelsEnclosedRegionsAndCropsTheTouchedOne() {
        val labeler = RegionLabeler(frame(), false)
        val inside = labeler.getLabel(50, 50)
        val outside = labeler.getLabel(5, 5)
        assertNotEquals(0.toShort(), inside)
        assertNotEquals(inside, outside)
        // (5, 5) and (95, 95) both lie on the ring around the frame, which is one connected
        // region.
        assertEquals(outside, labeler.getLabel(95, 95))
        assertEquals(0.toShort(), labeler.getLabel(20, 50))

        val region = labeler.cropRegion(50, 50, Color.RED)!!
        // The crop starts 2 px outside the region's bounds, which lie inside the 4 px frame.
        assertEquals(20f, region.x, 2f)
        assertEquals(Color.RED, region.bitmap.getPixel((50 - region.x).toInt(), (50 - region.y).toInt()))
        assertEquals(0, region.bitmap.getPixel(0, 0))
        // (30, 30) of a crop that starts near 20 lands near (50, 50), inside the square, where the
        // crop pixel is fully opaque, the same alpha as black.
        assertEquals(Color.alpha(Color.BLACK), Color.alpha(labeler.cropLabel(inside).bitmap.getPixel(30, 30)))
    }

    @Test
    fun loadsALargerPictureIntoTheSameLabeler() {
        val labeler = RegionLabeler(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888), false)
        // A blank picture has no lines, so every point belongs to one region and the crop is not
        // null.
        assertNotNull(labeler.cropRegion(10, 10, Color.RED))
        labeler.load(frame(), false)
        assertNotEquals(labeler.getLabel(50, 50), labeler.getLabel(95, 95))
        assertEquals(Color.RED, labeler.cropRegion(50, 50, Color.RED)!!.bitmap.getPixel(30, 30))
    }

    @Test
    fun touchesOnALineOrOutsideTheMaskCropNothing() {
        val labeler = RegionLabeler(frame(), true)
        assertNull(labeler.cropRegion(20, 50, Color.RED))
        // -1 and 100 lie just past the 0 to 99 range of a 100 px mask.
        assertNull(labeler.cropRegion(-1, 50, Color.RED))
        assertNull(labeler.cropRegion(50, 100, Color.RED))
        assertEquals(0.toShort(), labeler.getLabel(100, 0))
    }
}
