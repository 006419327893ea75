/*
 * Builds an ACTION_SEND intent and opens the system share chooser. shareToPlatform and
 * shareToTarget map a platform code onto shareToPackage. shareToPackage picks a MIME type from the
 * arguments that are present, attaches a file through FileProvider, can pin the intent to one
 * matching installed app, and shows a toast when no app matches.
 */
package com.learn.draw.sub.util

import android.content.Context
import android.content.Intent
import android.support.v4.content.FileProvider
import android.widget.Toast
import com.learn.draw.sub.R
import java.io.File

object ShareHelper {

    /**
     * Passes no content, so thumb is the file that gets attached.
     */
    fun shareToPlatform(platType: Int, context: Context, thumb: String?, path: String?): Boolean {
        return shareToTarget(platType, context, thumb, null, path)
    }

    /**
     * Share
     */
    fun shareToTarget(platType: Int, context: Context, thumb: String?, content: String?, path: String?): Boolean {

        // 2: Instagram only, 3: any app from the system chooser
        when (platType) {
            // The Instagram branch passes a null path, so no EXTRA_TEXT is added; any code other
            // than 2 or 3 returns false without showing anything.
            2 -> return shareToPackage("com.instagram.android", R.string.ins_not_install, context, thumb, content, null)
            3 -> return shareToPackage(null, 0, context, thumb, content, path)
        }

        return false
    }


    fun shareToPackage(packageName: String?, resId: Int, context: Context, thumb: String?, content: String?, path: String?): Boolean {
        val intent = Intent(Intent.ACTION_SEND)

        // No file gives text/plain, content means video, and otherwise the file is an image; a
        // non-null path appends ";text/plain". Example: thumb set, content null, path set gives
        // "image/png;text/plain".
        if (thumb == null && content == null) {
            intent.type = "text/plain"
        } else if (path == null) {
            if (content != null) {
                intent.type = "video/mp4"
            } else {
                intent.type = "image/png"
            }
        } else {
            if (content != null) {
                intent.type = "video/mp4;text/plain"
            } else {
                intent.type = "image/png;text/plain"
            }
        }

        if (thumb != null || content != null) {
            // content takes precedence over thumb; FileProvider.getUriForFile throws
            // IllegalArgumentException when the file is outside the provider's configured paths.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.resources.getString(R.string.authorities), File(if (content != null) content else thumb)))
        }

        if (path != null) {
            intent.putExtra(Intent.EXTRA_TEXT, path)
        }

        // With no packageName, the lookup is skipped and the chooser lists any app.
        var bPackageExists = true
        if (packageName != null) {
            bPackageExists = false
            // Each resolved activity is matched by substring, first on its lowercased package name
            // and then on its lowercased class name; the first match pins the intent's package.
            val res = context.packageManager.queryIntentActivities(intent, 0)
            for (resInfo in res) {
                var packageInfoName = resInfo.activityInfo.packageName.toLowerCase()
                if (packageInfoName.contains(packageName)) {
                    bPackageExists = true
                    intent.setPackage(resInfo.activityInfo.packageName)
                    break
                }
                packageInfoName = resInfo.activityInfo.name.toLowerCase()
                if (packageInfoName.contains(packageName)) {
                    intent.setPackage(resInfo.activityInfo.packageName)
                    bPackageExists = true
                    break
                }
            }
        }

        // resId is shown only when a packageName was given and nothing matched.
        if (!bPackageExists) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
            return false
        } else {
            // The chooser opens even when a package is pinned, and it then lists only that
            // package's activities.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_work)))
            return true
        }
    }
}
