/*
 * Runs the drawing-to-video export end to end under Robolectric, with a MediaCodec shadow that
 * supplies an input surface and yields one encoded buffer per drain. Each test builds a fresh
 * activity and SavedWork, wires a RegionLabeler and a listener through export(), then polls
 * awaitEnd() until a listener callback records how the export ended. The finished run checks that
 * progress only rises, ends at 1000 and reads 100% in the dialog. The cancelled run checks that
 * neither the video nor its .temp file is left behind.
 */
package com.learn.draw.sub.export

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.media.ImageReader
import android.media.MediaCodec
import android.os.Looper
import android.view.Surface
import android.widget.TextView
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.SavedWork
import com.learn.draw.sub.dialog.GenerateVideoDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File

/**
 * Robolectric's MediaCodec has no input surface (createInputSurface gives null) and encodes nothing that
 * comes through one. This adds both: the surface of an ImageReader, one encoded buffer for each frame
 * drained, and the end of the stream once input ends. The muxer is Robolectric's.
 */
@Implements(MediaCodec::class)
class SurfaceEncoderShadow : ShadowMediaCodec() {
    /**
     * The MediaCodec behind this shadow; the methods below queue input into it so the shadow's own
     * queues have something to turn into output.
     */
    @RealObject private lateinit var codec: MediaCodec
    /**
     * Set once a buffer has been queued for the current drain and cleared when the codec reports
     * INFO_TRY_AGAIN_LATER, so each round of draining feeds one buffer.
     */
    private var fed = false
    /**
     * Once input has ended, no more buffers are fed, and only the end-of-stream buffer is left to
     * come out.
     */
    private var ended = false

    /**
     * Each call gives a new 200x200 RGBA ImageReader with room for two images, and frames are
     * rendered into its surface.
     */
    @Implementation
    protected fun createInputSurface(): Surface = ImageReader.newInstance(200, 200, PixelFormat.RGBA_8888, 2).surface

    @Implementation
    protected fun signalEndOfInputStream() = uninterrupted {
        ended = true
        // An empty input buffer flagged end-of-stream lets a later dequeue report the end of the
        // stream.
        codec.queueInputBuffer(codec.dequeueInputBuffer(0), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    @Implementation
    override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int = uninterrupted {
        // Four bytes are queued at time 0 before dequeuing, so the shadow has an input to turn
        // into an encoded output buffer.
        if (!fed && !ended) {
            val index = codec.dequeueInputBuffer(0)
            codec.getInputBuffer(index)!!.put(byteArrayOf(0, 0, 0, 1))
            codec.queueInputBuffer(index, 0, 4, 0, 0)
            fed = true
        }
        val result = super.native_dequeueOutputBuffer(info, timeoutUs)
        // Try-again means the queued buffer has been drained; clearing fed lets the next dequeue
        // feed one more.
        if (result == MediaCodec.INFO_TRY_AGAIN_LATER) fed = false
        result
    }

    /** A codec does not see the worker's interrupt (a cancelled export); the shadow's queues would. */
    private fun <T> uninterrupted(block: () -> T): T {
        // Thread.interrupted() reads and clears the flag so the block runs without it, and finally
        // sets it again so the exporting thread still notices a cancel.
        val interrupted = Thread.interrupted()
        try {
            return block()
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SurfaceEncoderShadow::class])
class DrawVideoExporterTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val saved = SavedWork()
    /**
     * The fields are rebuilt for every test, so each test exports into a fresh cache path; temp
     * names the file that must not be left behind.
     */
    private val video = File(activity.cacheDir, "video/1.mp4")
    private val temp = File(video.path + ".temp")
    private val progress = ArrayList<Int>()
    /**
     * Stays empty until the listener reports cancelled or finished; awaitEnd() watches for that
     * change.
     */
    private var end = ""

    /** The share screen's part: the region map from the work's mask, the listener, then the export. */
    private fun export(): DrawVideoExporter {
        val exporter = DrawVideoExporter(activity)
        exporter.regionMap = RegionLabeler(BitmapFactory.decodeFile(saved.work.maskPath), false)
        exporter.listener = object : DrawVideoExporter.ExportListener {
            override fun onCancelled() { end = "cancelled" }
            override fun onProgress(percent: Int) { progress.add(percent) }
            override fun onFinished(): Boolean { end = "finished"; return false }
        }
        // Fails at once if the saved work cannot be loaded, before any export starts.
        assertTrue(exporter.loadRecord(saved.id))
        exporter.exportVideo(video.path)
        return exporter
    }

    private fun awaitEnd() {
        // Up to 1000 rounds of 20 ms, about 20 s; each round idles the main looper so that
        // listener callbacks posted there can run. On timeout it returns silently, and the
        // assertions that follow report the failure.
        for (i in 0 until 1000) {
            if (end.isNotEmpty()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun exportsSavedWorkToVideoFileReportingProgress() {
        // This is a global setting, switched off before the export reads it.
        AppSettings.isStickerEnabled = false
        assertTrue(DrawVideoExporter.isSupported(activity))
        val dialog = GenerateVideoDialog(activity)
        dialog.show()
        export()
        awaitEnd()
        assertEquals("finished", end)
        // A list that equals its own sorted copy never goes down.
        assertEquals(progress.sorted(), progress)
        assertTrue(progress.size > 20)
        // The last report is 1000, which the dialog's updateProgress shows as 100%.
        assertEquals(1000, progress.last())
        progress.forEach { dialog.updateProgress(it) }
        assertEquals("100%", dialog.findViewById<TextView>(R.id.progress_text).text)
        assertTrue(video.length() > 0)
        assertFalse(temp.exists())
    }

    @Test
    fun cancelledExportLeavesNoFile() {
        // Cancels right after exportVideo returns; the listener must still report cancelled.
        export().cancel()
        awaitEnd()
        assertEquals("cancelled", end)
        assertFalse(temp.exists())
        assertFalse(video.exists())
    }
}
