/*
 * Reads the device screen size class and an installed package's version through the platform's
 * resources and PackageManager, returning 0 or an empty name when the lookup fails.
 */
package com.learn.draw.sub.util

import android.content.Context
import android.content.res.Configuration

object PackageUtils {
    fun isLargeScreen(context: Context): Boolean {
        val resources = context.resources
        // The size bits are masked first, so large and xlarge layouts both pass.
        return resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    fun getVersionCode(context: Context, pkgName: String): Int {
        try {
            val info = context.packageManager.getPackageInfo(pkgName, 0)
            return info.versionCode
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0
    }

    fun getVersionName(context: Context, pkgName: String): String {
        try {
            val info = context.packageManager.getPackageInfo(pkgName, 0)
            return info.versionName
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}
