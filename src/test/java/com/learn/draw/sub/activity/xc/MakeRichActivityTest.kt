/*
 * Checks where the launcher goes after asking an HTTP server for a JSON answer. A local JDK
 * HttpServer serves whatever the shared answer field holds, and the draw.server system property
 * points the app at it. Each test sets answer and calls next, which builds the launcher and polls
 * the application for the first activity it starts.
 */
package com.learn.draw.sub.activity.xc

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.learn.draw.sub.activity.MainActivity
import com.sun.net.httpserver.HttpServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** The launcher asks its server (the "draw.server" setting points it at 127.0.0.1) where to go. */
@RunWith(RobolectricTestRunner::class)
class MakeRichActivityTest {
    companion object {
        /**
         * Read on the server's own thread for every request, so each test sets it before calling
         * next.
         */
        var answer: String? = null
        /**
         * Port 0 lets the system choose a free port, which is read back through address.port when
         * the property is set.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = answer?.toByteArray()
                // With no answer the server replies 500, and a length of -1 means no response body
                // is sent.
                exchange.sendResponseHeaders(if (body == null) 500 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
            // The property is set once, when the companion object is first initialized, and it
            // lasts until stop clears it after all the tests.
            System.setProperty("draw.server", "http://127.0.0.1:${address.port}")
        }

        @AfterClass @JvmStatic
        fun stop() {
            server.stop(0)
            System.clearProperty("draw.server")
        }
    }

    /** Starts the launcher and waits (its timer is 2 s) for the screen it opens. */
    private fun next(): Intent {
        val activity = Robolectric.buildActivity(MakeRichActivity::class.java).setup().get()
        val app = shadowOf(activity.application)
        // 100 rounds of 50 ms of real sleep give about 5 s, enough for the launcher's 2 s timer.
        // The application's shadow is polled so that a start from any context is seen.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            app.nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("nothing started")
    }

    @Test
    fun statusOneOpensTheWebPageOfItsUrl() {
        answer = """{"status":"1","url":"http://127.0.0.1/page"}"""
        assertEquals(WebActivity::class.java.name, next().component!!.className)
        // WebActivity is built with no intent of its own, and its WebView must still load the url
        // from the answer.
        val web = Robolectric.buildActivity(WebActivity::class.java).setup().get()
        val page = web.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("http://127.0.0.1/page", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun otherStatusOrNoAnswerOpensTheMainScreen() {
        answer = """{"status":"0","url":""}"""
        assertEquals(MainActivity::class.java.name, next().component!!.className)
        answer = null
        // A null answer makes the server reply 500, and that case also leads to the main screen.
        assertEquals(MainActivity::class.java.name, next().component!!.className)
    }
}
