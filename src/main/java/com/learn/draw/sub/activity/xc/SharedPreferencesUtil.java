/*
 * Saves and reads strings in the private preferences file named by FILE. saveString uses apply,
 * which updates the in-memory copy at once and writes to disk later, so getString sees the new
 * value immediately.
 */
package com.learn.draw.sub.activity.xc;

import android.content.Context;

/**
 * The launcher's stored answer (status and url), kept across starts so that a failed request
 * falls back to the last one.
 */
public class SharedPreferencesUtil {

    private static final String FILE = "xc";

    public static void saveString(Context context, String key, String value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
