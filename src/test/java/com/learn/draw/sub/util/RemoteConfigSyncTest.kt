/*
 * Runs the RemoteConfigSync jobs against a local HttpServer that serves bodies from files by raw
 * path and records every request body in posted. startServer binds an ephemeral port, sets the
 * draw.server property to it and reloads the localized config, in that order, before any job runs;
 * stopServer undoes both. Each test seeds the replies, starts a job and polls with waitFor until a
 * preference, repository or file shows the job's effect. It then checks what was stored or sent.
 */
package com.learn.draw.sub.util

import android.os.Looper
import com.learn.draw.sub.App
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.database.entity.Training
import com.learn.draw.sub.database.repository.PictureRepository
import com.learn.draw.sub.database.repository.SubjectRepository
import com.learn.draw.sub.database.repository.TrainingRepository
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/** The jobs against a file and backend server on 127.0.0.1 (the "draw.server" setting points every host at it). */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigSyncTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Response bodies keyed by the raw, still-encoded path; a path missing from this map gets a
     * 404.
     */
    private val files = ConcurrentHashMap<String, ByteArray>()
    /**
     * Every request's body, whatever the method, keyed by raw path, for the upload and skip
     * checks.
     */
    private val posted = ConcurrentHashMap<String, String>()
    /**
     * Port 0 lets the system pick a free port, which is read back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val svg = """<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 10 10\"><circle cx=\"5\" cy=\"5\" r=\"4\"/></svg>"""

    @Before
    fun startServer() {
        server.createContext("/") { exchange ->
            posted[exchange.requestURI.rawPath] = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
            val reply = files[exchange.requestURI.rawPath]
            // A length of -1 tells HttpServer that no body follows, which the 404 case needs.
            exchange.sendResponseHeaders(if (reply == null) 404 else 200, reply?.size?.toLong() ?: -1)
            reply?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        System.setProperty("draw.server", "http://127.0.0.1:${server.address.port}")
        SdkInitializer.loadLocalizedConfig(app)
    }

    @After
    fun stopServer() {
        System.clearProperty("draw.server")
        server.stop(0)
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Fails with "timed out" after 10 s; between checks, the main looper runs so that
            // posted callbacks land.
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun fetchConfigImportsANewVersionsPicturesAndSubjectsAndItsCover() {
        // Before the fetch, the local database file claims version 1 with language 0.
        File(app.filesDir, "firebase_database.json").writeText("""{"config": {"version": 1, "language": 0}}""")
        // The remote file carries pictures 201 and 301 and subject 5, which owns picture 301 and
        // names its cover s5.png.
        files["/v0/b/content-bucket.example/o/config%2Fversion0.json"] = """{"version": 1,
            "pics": {"201": {"content": "$svg", "type": 0}, "301": {"content": "$svg"}}, "picsRange": [201, 202],
            "subjects": {"5": {"path": "s5.png", "count": 1, "pics": [301]}}, "subjectsRange": [5, 5]}""".toByteArray()
        val cover = byteArrayOf(1, 2, 3)
        files["/v0/b/content-bucket.example/o/cover_res%2Fs5.png"] = cover
        val changed = mutableListOf<String>()
        RemoteConfigSync.fetchConfig(object : RemoteConfigSync.ConfigListener {
            override fun onSubjectsChanged() { changed.add("subjects") }
            override fun onPicsChanged() { changed.add("pics") }
            override fun onChosenChanged() { changed.add("chosen") }
        })
        // The version preference reaching 1 marks the import as done.
        waitFor { PreferenceHelper.getInt(app, "version", 0) == 1 }
        assertTrue(PictureRepository().existsNum(201))
        val subjectId = SubjectRepository().findSubjectIdByNum(5)!!
        assertEquals(listOf(301), PictureRepository().getPicturesBySubject(subjectId).map { it.num })
        // Pictures are reported before subjects, and onChosenChanged is not called for this
        // config.
        assertEquals(listOf("pics", "subjects"), changed)
        val coverFile = File(app.filesDir, "cover/s5.png")
        // The cover arrives after the import, so the subject's path is polled on its own.
        waitFor { SubjectRepository().loadSubject(subjectId)!!.path == coverFile.absolutePath }
        assertArrayEquals(cover, coverFile.readBytes())
    }

    @Test
    fun fetchTrainingAiAddsTheNewWords() {
        // The version the server offers for the training file, equal to the version inside that
        // file.
        files["/config.json"] = "2".toByteArray()
        // Words come in two shapes, a list under "1" and a map under "2"; lng gives their display
        // text.
        files["/v0/b/model-bucket.example/o/config%2FtrainingAi.json"] = """{"version": 2,
            "lng": {"zebra": {"def": "Zebra"}}, "data": {"1": ["yak"], "2": {"zebra": 1}}}""".toByteArray()
        RemoteConfigSync.fetchTrainingAi()
        waitFor { PreferenceHelper.getInt(app, "train_ai", 0) == 2 }
        assertTrue(TrainingRepository().existsByName("yak") && TrainingRepository().existsByName("zebra"))
        // The lng entry becomes zebra's display string in AppSettings.stringMap.
        assertEquals("Zebra", AppSettings.stringMap!!["zebra"])
    }

    @Test
    fun syncOrderWordsStoresTheServersOrder() {
        files["/list"] = """["dog", "cat"]""".toByteArray()
        RemoteConfigSync.syncOrderWords()
        // The server's order is kept and stored joined with commas.
        waitFor { PreferenceHelper.getString(app, "order_word", "") == "dog,cat" }
    }

    @Test
    fun uploadItemPostsTheDrawingAndMarksItUploaded() {
        files["/draw"] = "ok".toByteArray()
        val training = Training()
        training.name = "owl"
        // Twelve ints packed with IntArrayCodec; for these, the posted count field must read 2.
        training.pointData = IntArrayCodec.intsToBytes(intArrayOf(-1, 0, 0, 5, 6, 0, -1, 0, 0, 7, 8, 0))
        val id = TrainingRepository().saveTraining(training)!!
        RemoteConfigSync.uploadItem(id)
        waitFor { TrainingRepository().loadTraining(id)!!.isUploaded }
        val body = posted["/draw"]!!
        // The match includes the part's header, the blank line and the CRLF endings, so the
        // multipart layout is checked byte for byte.
        assertTrue(body.contains("owl") && body.contains("name=\"count\"\r\nContent-Type: text/plain\r\n\r\n2\r\n"))
    }

    @Test
    fun removeItemPostsASkipAndHidesTheWord() {
        files["/skip"] = "ok".toByteArray()
        val training = Training()
        training.name = "bat"
        val id = TrainingRepository().saveTraining(training)!!
        RemoteConfigSync.removeItem(id)
        // The word drops out of the visible list.
        waitFor { TrainingRepository().getVisibleTrainings().none { it.id == id } }
        // The word makes up the whole body of one part.
        assertTrue(posted["/skip"]!!.contains("\r\n\r\nbat\r\n"))
    }
}
