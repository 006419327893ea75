/*
 * Runs the share screen end to end with native graphics. A saved work and its rendered picture are
 * stored through WorkRepository, and the activity is opened with that work's id. The test then
 * clicks download and then more, each time through the choice dialog's picture button. Saving runs
 * off the main thread, so idleUntil alternates main-looper time with real sleeps until a condition
 * holds. The download flow must end and its completion dialog be dismissed before the second
 * click, because both flows read the latest dialog.
 */
package com.learn.draw.sub.activity

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import com.learn.draw.sub.R
import com.learn.draw.sub.SavedWork
import com.learn.draw.sub.database.repository.WorkRepository
import com.learn.draw.sub.dialog.ShareChooseDialog
import com.learn.draw.sub.dialog.ShareCompleteDialog
import com.learn.draw.sub.util.BitmapSaver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareActivityTest {

    /**
     * Polls up to 500 times. Each round runs 20 ms of queued main-looper work and then sleeps 10
     * ms of real time so background threads can progress. That gives about 10 s of looper time and
     * 5 s of real time before the AssertionError.
     */
    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 500) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun replaysAWorkAndSavesItsImage() {
        val saved = SavedWork() // 200 px; the right half bucket-filled blue
        val work = saved.work.apply { // the picture and lines files the drawing screen saves with it
            // Writes the finished bitmap next to the mask file and keeps its path, so the work
            // points at a real image file before it is stored.
            imagePath = File(File(maskPath).parentFile, "image.png").apply { BitmapSaver.save(saved.finished, this) }.path
            overlayPath = maskPath
        }
        WorkRepository().saveWork(work)
        // The "wid" extra carries the id of the work just saved, which the screen loads.
        val share = Robolectric.buildActivity(ShareActivity::class.java, Intent().putExtra("wid", saved.id)).setup().get()
        assertEquals(View.GONE, share.findViewById<View>(R.id.home).visibility) // opened on its own

        shadowOf(share.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        share.findViewById<View>(R.id.share_download).performClick()
        val choose = ShadowDialog.getLatestDialog()
        assertTrue(choose is ShareChooseDialog)
        choose.findViewById<View>(R.id.pic).performClick()
        // The completion dialog only appears once the background save has finished.
        idleUntil { ShadowDialog.getLatestDialog() is ShareCompleteDialog }
        // single() also asserts that the picture choice wrote exactly one file into the cache
        // images folder.
        val image = File(share.cacheDir, "images").listFiles()!!.single()
        val saved200 = BitmapFactory.decodeFile(image.path)
        assertEquals(200, saved200.width)
        // x 150 lies in the right half of the 200 px picture, the half that was bucket-filled
        // blue.
        assertEquals(Color.BLUE, saved200.getPixel(150, 170))
        // The same file name must also exist in the public Pictures folder, so the download copies
        // the image there as well as caching it.
        assertTrue(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), image.name).isFile)

        // "More" hands the image to other apps through the FileProvider.
        ShadowDialog.getLatestDialog().dismiss()
        // A second of looper time lets the dismissal run through before the next click reads the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        share.findViewById<View>(R.id.share_more).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.pic).performClick()
        idleUntil { shadowOf(share).peekNextStartedActivity() != null }
        val chooser = shadowOf(share).nextStartedActivity
        // The chooser wraps the send intent in EXTRA_INTENT, and the image uri sits in that inner
        // intent's EXTRA_STREAM.
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Comparing the authority with the app's authorities string shows the uri was issued for
        // the app's own provider rather than as a raw file path.
        assertEquals(share.getString(R.string.authorities), uri.authority)
    }
}
