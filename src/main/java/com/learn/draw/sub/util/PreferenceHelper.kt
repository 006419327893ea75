/*
 * Reads and writes values in one app-private SharedPreferences file named by fileName, looking the
 * file up through the given Context on each call. The put methods use commit, which writes
 * synchronously on the calling thread.
 */
package com.learn.draw.sub.util

import android.content.Context
import android.content.SharedPreferences

object PreferenceHelper {

    private const val fileName = "DrawAI"

    fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    fun getString(context: Context, key: String, defaultValue: String): String {
        // defaultValue is non-null, so the stored value or the default is returned; a key holding
        // another type makes SharedPreferences throw ClassCastException.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
                .getString(key, defaultValue)!!
    }

    fun getInt(context: Context, key: String, defValue: Int): Int {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
                .getInt(key, defValue)
    }

    fun getBoolean(context: Context, key: String, defValue: Boolean): Boolean {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
                .getBoolean(key, defValue)
    }

    /**
     * Each put opens its own editor and commits a single key.
     */
    fun putInt(context: Context, key: String, value: Int) {
        val editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
        editor.putInt(key, value)
        editor.commit()
    }

    fun putBoolean(context: Context, key: String, value: Boolean) {
        val editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
        editor.putBoolean(key, value)
        editor.commit()
    }

    fun putString(context: Context, key: String, value: String) {
        val editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
        editor.putString(key, value)
        editor.commit()
    }
}
