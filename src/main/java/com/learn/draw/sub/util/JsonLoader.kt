/*
 * Turns JSON text from a file in local storage or from the app assets into a JSONObject, and
 * flattens locale-keyed JSON groups into maps that the caller owns. Both readers decode UTF-8 line
 * by line and print and swallow every exception. They differ only in what a failure returns:
 * readJsonFile gives null and readJsonAsset gives an empty object. The two parse methods walk each
 * top-level key and pick a value by language, then by country, falling back to a "def" entry at
 * each level.
 */
package com.learn.draw.sub.util

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Helpers that read JSON language/config assets from the file system or
 * from the app assets folder.
 */
object JsonLoader {

    /** Reads a JSON file from local storage and returns the parsed object. */
    fun readJsonFile(file: File): JSONObject? {
        // The streams are declared outside try so that finally can close whichever ones were
        // opened. If FileInputStream fails, for example on a missing file, the other two stay null
        // and are skipped.
        var fileInputStream: FileInputStream? = null
        var inputStreamReader: InputStreamReader? = null
        var bufferedReader: BufferedReader? = null
        try {
            fileInputStream = FileInputStream(file)
            inputStreamReader = InputStreamReader(fileInputStream, "UTF-8")
            bufferedReader = BufferedReader(inputStreamReader)
            var result: StringBuilder = StringBuilder()
            // readLine strips line terminators, so the lines are joined without them. Valid JSON
            // separates its tokens with punctuation or spaces, so it parses the same.
            var line: String? = bufferedReader.readLine()
            while (line != null) {
                result.append(line)
                line = bufferedReader.readLine()
            }
            return JSONObject(result.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Each close has its own try, so an IOException from one does not skip the others.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close()
                } catch (ignored: IOException) {
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close()
                } catch (ignored: IOException) {
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close()
                } catch (ignored: IOException) {
                }
            }
        }
        return null
    }

    /** Reads a JSON file from the assets directory. */
    fun readJsonAsset(context: Context, assetsName: String): JSONObject {
        // Works like readJsonFile, but the stream comes from the APK assets and a failure yields
        // an empty JSONObject instead of null. Callers always get an object, but it may lack every
        // key.
        var inputStream: InputStream? = null
        var inputStreamReader: InputStreamReader? = null
        var bufferedReader: BufferedReader? = null
        try {
            inputStream = context.getAssets().open(assetsName)
            inputStreamReader = InputStreamReader(inputStream, "UTF-8")
            bufferedReader = BufferedReader(inputStreamReader)
            var result: StringBuilder = StringBuilder()
            var line: String? = bufferedReader.readLine()
            while (line != null) {
                result.append(line)
                line = bufferedReader.readLine()
            }
            return JSONObject(result.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (ignored: IOException) {
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close()
                } catch (ignored: IOException) {
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close()
                } catch (ignored: IOException) {
                }
            }
        }
        return JSONObject()
    }

    /**
     * Parses prompt groups defined as arrays.
     *
     * @param root Root JSON object that contains all prompts.
     * @param target Output map indexed by the prompt id.
     * @param language Two letter language code.
     * @param country Two letter country code.
     */
    fun parseLanguageArrays(
        root: JSONObject,
        target: HashMap<Int, Array<String>>,
        language: String,
        country: String
    ) {
        // Expected shape per id: {"def":[a,b], "<language>": [a,b] or {"def":[a,b],
        // "<COUNTRY>":[a,b]}}. A JSONException anywhere ends the whole loop, for example a missing
        // "def" or an array shorter than two. Ids put before it stay in target.
        try {
            val keys: Iterator<*> = root.keys()
            while (keys.hasNext()) {
                val id: String = keys.next() as String
                val group: JSONObject = root.getJSONObject(id)
                val values: Array<String> = arrayOf("", "")
                // isNull is true both when the key is absent and when it maps to JSON null.
                // Example with "pt"/"BR": {"def":["A","B"]} gives ["A","B"].
                // {"pt":{"def":["C","D"],"BR":["E","F"]}} gives ["E","F"], and with country "PT"
                // it gives ["C","D"].
                if (group.isNull(language)) {
                    val arr: JSONArray = group.getJSONArray("def")
                    values[0] = arr.getString(0)
                    values[1] = arr.getString(1)
                } else {
                    val entry: Any = group.get(language)
                    if (entry is JSONArray) {
                        values[0] = entry.getString(0)
                        values[1] = entry.getString(1)
                    } else {
                        val countryNode: JSONObject = entry as JSONObject
                        if (countryNode.isNull(country)) {
                            val arr: JSONArray = countryNode.getJSONArray("def")
                            values[0] = arr.getString(0)
                            values[1] = arr.getString(1)
                        } else {
                            val arr: JSONArray = countryNode.getJSONArray(country)
                            values[0] = arr.getString(0)
                            values[1] = arr.getString(1)
                        }
                    }
                }
                // Keys must be decimal integer strings, because Integer.parseInt throws
                // NumberFormatException otherwise and this catch does not cover it. An id already
                // in target is overwritten.
                target.put(Integer.parseInt(id), values)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /** Parses flat string resources defined inside a JSON object. */
    fun parseLanguageStrings(
        root: JSONObject,
        target: HashMap<String, String>,
        language: String,
        country: String
    ) {
        // Follows the same lookup order as parseLanguageArrays, but each level holds a single
        // string instead of a two-element array.
        try {
            val keys: Iterator<*> = root.keys()
            while (keys.hasNext()) {
                val key: String = keys.next() as String
                val group: JSONObject = root.getJSONObject(key)
                var value: String
                if (group.isNull(language)) {
                    value = group.getString("def")
                } else {
                    val entry: Any = group.get(language)
                    if (entry is String) {
                        value = entry
                    } else {
                        val countryNode: JSONObject = entry as JSONObject
                        value =
                            if (countryNode.isNull(country)) countryNode.getString("def") else countryNode.getString(
                                country
                            )
                    }
                }
                // An existing key in target is overwritten.
                target.put(key, value)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
