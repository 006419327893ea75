/*
 * Checks ImageLoader's asynchronous loading into ImageViews. In the first test, a picture's cover
 * is rendered from its SVG, saved to a file, recorded as the picture's thumb path and kept in the
 * memory cache. In the second, a view rebound to a cached path must keep its image when an older
 * load for it finishes. Both tests wait on real threads with sleeps while running the main looper,
 * since results reach the view through it.
 */
package com.learn.draw.sub.util

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import com.learn.draw.sub.database.repository.PictureRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageLoaderTest {

    @Test
    fun rendersAPicturesCoverFromItsSvgAndCachesIt() {
        val app = RuntimeEnvironment.getApplication()
        // Uses the first visible picture in the database; the cover file is named after its
        // number.
        val picture = PictureRepository().getVisiblePictures().first()
        val path = File(app.filesDir, "svg_${picture.number}.png").absolutePath
        val view = ImageView(app)
        ImageLoader.getInstance().loadPictureCover(picture, view, path)
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s; if no image arrives, the cast below fails.
        while (view.drawable == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val bitmap = (view.drawable as BitmapDrawable).bitmap
        assertTrue(File(path).isFile)
        // The cover's path is written back to the picture's record.
        assertEquals(path, PictureRepository().loadPicture(picture.id)!!.getThumbPath())
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // At least one pixel is not transparent, so the SVG really drew something.
        assertTrue(pixels.any { Color.alpha(it) != 0 })
        // A second view gets the cached bitmap at once.
        val again = ImageView(app)
        ImageLoader.getInstance().loadPictureCover(picture, again, path)
        // There is no looper idling here: a cache hit sets the drawable synchronously and hands
        // out the same Bitmap object.
        assertSame(bitmap, (again.drawable as BitmapDrawable).bitmap)
    }

    @Test
    fun aViewReboundToACachedPathKeepsItsImageWhenTheEarlierLoadEnds() {
        val app = RuntimeEnvironment.getApplication()
        val first = File(app.filesDir, "first.png")
        BitmapSaver.save(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), first)
        val loader = ImageLoader.getInstance()
        val second = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // The bitmap is cached under the MD5 key of its path, so a display of that path can be
        // served from the cache.
        loader.cacheBitmap(loader.toMd5Key("second.png"), second)
        val view = ImageView(app)
        loader.display(first.path, view)
        // Rebinds the same view to the cached path while the load of first.png may still be
        // running.
        loader.display("second.png", view)
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        // Waits until first.png is in the cache and the main looper has pending work, so that
        // idle() below delivers the late result.
        while ((loader.getBitmap(first.path) == null || looper.isIdle) && System.currentTimeMillis() < end) Thread.sleep(20)
        looper.idle()
        // The late result for first.png must not replace the image for the view's current path.
        assertSame(second, (view.drawable as BitmapDrawable).bitmap)
    }
}
