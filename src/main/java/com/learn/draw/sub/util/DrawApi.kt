/*
 * Talks to a server over HttpURLConnection: GET helpers fetch text, JSON or a file, and two POST
 * methods send multipart/form-data bodies built by hand. fetchList and fetchJsonObject both go
 * through fetchText, which returns the body only on HTTP 200, and then parse it, turning any
 * failure into null. postSkip and postDraw share one order of steps: open the connection, write
 * the parts between boundary lines, close the stream, then read the status, with success only on
 * 200. Server URLs go through host and carry the access key as the ak parameter, while
 * downloadFile and fetchJsonObject use the URL they are given.
 */
package com.learn.draw.sub.util

import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.database.entity.Training
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer

object DrawApi {

    /**
     * Sent as the ak query parameter on the list, skip and draw URLs only.
     */
    private const val accessKey = "YOUR_ACCESS_KEY"
    /**
     * Ten seconds in milliseconds, set as connectTimeout by every method, so it limits only the
     * connect phase.
     */
    private const val CONN_TIMEOUT = 10 * 1000

    /**
     * Returns the object itself, so callers using an instance accessor and callers using DrawApi
     * directly reach the same object, which holds no mutable state.
     */
    fun getInstance() = this

    /**
     * Every server address the app names goes through here: the system property "draw.server"
     * (e.g. http://127.0.0.1:8080) stands in for the scheme and host given, so a run or a test can
     * use a server on this machine. Without it the address is used as given.
     */
    fun host(address: String): String = System.getProperty("draw.server") ?: address

    /**
     * Null covers a failed or non-200 request, which fetchText reports as null, and a body that is
     * not a JSON array.
     */
    fun fetchList(): JSONArray? {
        val url = "${host("http://backend.example")}/list?ak=${accessKey}"
        val response = fetchText(url) ?: return null
        return try {
            JSONArray(response)
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Sends the text as a single multipart field named "words" and returns true only when the
     * server answers 200; any exception is printed and yields false.
     */
    fun postSkip(words: String): Boolean {
        val url = "${host("http://backend.example")}/skip?ak=${accessKey}"

        var result = false
        var conn: HttpURLConnection? = null
        var outputStream: DataOutputStream? = null
        // The boundary must match the one named in the Content-Type header below; the timestamp
        // gives a different value such as *****<millis>***** on each call.
        val boundary = "*****" + System.currentTimeMillis() + "*****"
        val twoHyphens = "--"
        val lineEnd = "\r\n"
        // The closing delimiter adds two hyphens after the boundary, which marks the end of the
        // body.
        val end = twoHyphens + boundary + twoHyphens + lineEnd

        try{
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = CONN_TIMEOUT
            conn.doInput = true
            conn.doOutput = true
            conn.useCaches = false
            conn.requestMethod = "POST"
            conn.setRequestProperty("Connection", "Keep-Alive")
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary)

            outputStream = DataOutputStream(conn.outputStream)

            // create content
            outputStream.writeBytes(twoHyphens + boundary + lineEnd)
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "words" + "\"" + lineEnd)
            outputStream.writeBytes("Content-Type: text/plain" + lineEnd)
            outputStream.writeBytes(lineEnd)
            outputStream.writeBytes(words)
            outputStream.writeBytes(lineEnd)

            // create tail
            outputStream.writeBytes(end)
            outputStream.flush()
            // The body must be complete before responseCode is read, because reading the status
            // sends the request and nothing can be written after that.
            outputStream.close()

            val resp = conn.responseCode
            result = (resp == 200)

        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            // Runs on every path, so an exception partway through still releases the connection;
            // the stream may be closed a second time here.
            conn?.disconnect()
            outputStream?.close()
        }

        return result
    }

    /**
     * Splits the encoded stroke data into strokes and uploads each one as a binary part, after
     * locale, target and count text fields; returns true on HTTP 200 or when the data is not sent,
     * and false on an exception or any other status.
     */
    fun postDraw(data: Training): Boolean {
        val url = "${host("http://backend.example")}/draw?ak=${accessKey}"

        var result = false
        var conn: HttpURLConnection? = null
        var outputStream: DataOutputStream? = null
        val boundary = "*****" + System.currentTimeMillis() + "*****"
        val twoHyphens = "--"
        val lineEnd = "\r\n"
        val end = twoHyphens + boundary + twoHyphens + lineEnd

        try{
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = CONN_TIMEOUT
            conn.doInput = true
            conn.doOutput = true
            conn.useCaches = false
            conn.requestMethod = "POST"
            conn.setRequestProperty("Connection", "Keep-Alive")
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary)

            outputStream = DataOutputStream(conn.outputStream)

            val strokes: MutableList<IntArray> = mutableListOf()
            val segments = IntArrayCodec.decode(data.strokeData())
            // At least two triples are required, and a length that is not a multiple of three is
            // rejected before any triple is indexed.
            if (segments.size >= 6 && segments.size % 3 == 0) {

                // Split the data at each triple whose first value is a negative marker
                var idx = 0
                // Worked example: for [-1,5,6, 7,8,9, -2,0,0, -1,1,2], i=6 closes the -1 group as
                // [-1,5,6,7,8,9], i=9 closes the -2 group as just [-2], and the last group
                // [-1,1,2] is added after the loop, giving count=3.
                for (i in 3 until segments.size step 3) {
                    if (segments[i] < 0) {
                        // A -1 group keeps all its triples, while a -3 or -2 group is reduced to
                        // the marker alone; any other leading value adds nothing, and this
                        // includes a non-negative value at index 0.
                        when (segments[idx]) {
                            -3, -2 -> strokes.add(intArrayOf(segments[idx]))
                            -1 -> strokes.add(segments.copyOfRange(idx, i))
                            else -> {}
                        }
                        idx = i
                    }
                }
                // The last group never meets a following marker inside the loop, so it is closed
                // here against the end of the array.
                when (segments[idx]) {
                    -3, -2 -> strokes.add(intArrayOf(segments[idx]))
                    -1 -> strokes.add(segments.copyOfRange(idx, segments.size))
                    else -> {}
                }

                // create content
                val params = arrayOf(
                    "locale=" + AppSettings.instance.country,
                    "target=" + data.target(),
                    "count=" + strokes.size)
                for (param in params) {
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd)
                    // Each param is split at "=" into a field name and a value, and written as a
                    // text/plain part.
                    val pair = param.split("=").dropLastWhile { it.isEmpty() }.toTypedArray()
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + pair[0] + "\"" + lineEnd)
                    outputStream.writeBytes("Content-Type: text/plain" + lineEnd)
                    outputStream.writeBytes(lineEnd)
                    outputStream.writeBytes(pair[1])
                    outputStream.writeBytes(lineEnd)
                }
                for (i in strokes.indices) {
                    // Parts are named by their index, from 0 to count-1, and use the same string
                    // as the filename.
                    val name = i.toString()
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd)
                    outputStream.writeBytes(
                        "Content-Disposition: form-data; name=\""
                                + name + "\"; filename=\"" + name + "\"" + lineEnd)
                    outputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd)
                    outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd)
                    outputStream.writeBytes(lineEnd)
                    val stroke = strokes[i]
                    // Each value takes four bytes, and ByteBuffer writes them big-endian by
                    // default, so [-2] becomes the bytes FF FF FF FE.
                    val byteBuffer = ByteBuffer.allocate(stroke.size * Int.SIZE_BYTES)
                    for (k in stroke) {
                        byteBuffer.putInt(k)
                    }
                    val array = byteBuffer.array()
                    outputStream.write(array, 0, array.size)
                    outputStream.writeBytes(lineEnd)
                }

                // create tail
                outputStream.writeBytes(end)
                outputStream.flush()
                outputStream.close()

                val resp = conn.responseCode
                result = (resp == 200)
            } else {
                // Stroke data too short or not in triples: nothing is sent
                result = true
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            conn?.disconnect()
            outputStream?.close()
        }

        return result
    }

    /**
     * Copies the body of a 200 response into the file in 1024-byte chunks, replacing what the file
     * held; any other status leaves the file untouched and returns false.
     */
    fun downloadFile(urlStr: String, file: File): Boolean {
        var inputStream: InputStream? = null
        var fileOutputStream: FileOutputStream? = null
        var conn: HttpURLConnection? = null
        var result = false
        try {
            conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.connectTimeout = CONN_TIMEOUT
            conn.doInput = true
            conn.doOutput = false
            conn.requestMethod = "GET"
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = conn.inputStream
                fileOutputStream = file.outputStream()
                val bytes = ByteArray(1024)
                var len = inputStream.read(bytes)
                while (len != -1) {
                    fileOutputStream.write(bytes, 0, len)
                    fileOutputStream.flush()
                    len = inputStream.read(bytes)
                }
                // Set only after the body has been read to end of stream; an IOException partway
                // through leaves a partly written file and returns false.
                result = true
            }
        } catch (ex: IOException) {
            result = false
            ex.printStackTrace()
        } finally {
            conn?.disconnect()
            // Failures while closing are ignored, so the method still returns result.
            try {
                inputStream?.close()
                fileOutputStream?.close()
            } catch (ex: IOException) {
            }
        }

        return result
    }

    /**
     * Null when the request fails, the status is not 200, or the body is not a JSON object.
     */
    fun fetchJsonObject(urlStr: String): JSONObject? {
        val response = fetchText(urlStr) ?: return null
        return try {
            JSONObject(response)
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Reads a 200 response body as UTF-8 text in chunks of 1024 chars; returns null for any other
     * status or on an IOException.
     */
    fun fetchText(urlStr: String): String? {
        var inputStream: InputStream? = null
        var isr: InputStreamReader? = null
        var reader: BufferedReader? = null
        var conn: HttpURLConnection? = null
        var result: String? = null
        try {
            conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.connectTimeout = CONN_TIMEOUT
            conn.doInput = true
            conn.doOutput = false
            conn.requestMethod = "GET"
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = conn.inputStream
                isr = InputStreamReader(inputStream, "UTF-8")
                reader = BufferedReader(isr)
                val sb = StringBuilder()
                val aStr = CharArray(1024)
                var len = reader.read(aStr)
                while (len != -1) {
                    // Copies only the len chars just read, because the end of the buffer may still
                    // hold chars from an earlier read.
                    sb.appendRange(aStr, 0, len)
                    len = reader.read(aStr)
                }
                result = sb.toString()
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        } finally {
            try {
                inputStream?.close()
                isr?.close()
                reader?.close()
            } catch (ex: IOException) {
            }
            // The connection is released after the streams and readers, on every path.
            conn?.disconnect()
        }

        return result
    }
}
