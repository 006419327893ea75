/*
 * Opens an app's store listing and starts a feedback e-mail. openStore tries three intents in turn
 * and moves on only when the previous one found no activity. sendFeedback checks that a mail app
 * exists before launching, and shows a toast otherwise.
 */
package com.learn.draw.sub.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.widget.Toast
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import java.util.Locale

/**
 * Provides small helpers to open the Play Store page or send feedback e-mail.
 */
object StoreNavigator {
    /**
     * Open appstore with a certain package name.
     */
    fun openStore(context: Context, pkgName: String) {
        var intent: Intent =
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName))
        var isAvailable: Boolean = true
        // The first try is pinned to the Play Store app's package. Without that app installed,
        // startActivity throws ActivityNotFoundException.
        intent.setPackage("com.android.vending")
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            isAvailable = false
        }

        if (!isAvailable) {
            // The second try drops the package restriction, so any app that handles market: links
            // can answer.
            intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName))
            isAvailable = true
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                isAvailable = false
            }

            if (!isAvailable) {
                // The last resort is the web listing. This call is not wrapped, so an
                // ActivityNotFoundException here reaches the caller.
                intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName)
                )
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
    }

    fun sendFeedback(context: Context) {
        val emailIntent: Intent = Intent(Intent.ACTION_SENDTO)
        // ACTION_SENDTO with a mailto: URI matches only apps that handle e-mail. Querying first
        // prevents startActivity from throwing when no such app is installed.
        emailIntent.setData(Uri.parse("mailto:" + context.getString(R.string.feedback_email)))
        val packageManager: PackageManager = context.getPackageManager()
        val activities: MutableList<ResolveInfo?> = packageManager.queryIntentActivities(emailIntent, 0)
        if (!activities.isEmpty()) {
            val appName: String = context.getResources().getString(R.string.app_name)
            val version: String? = AppSettings.versionName
            val model: String = Build.MODEL
            val osVersion: Int = Build.VERSION.SDK_INT
            // Country comes before language, for example "US-en".
            val country: String =
                Locale.getDefault().getCountry() + "-" + Locale.getDefault().getLanguage()
            // App name, version name, device model, SDK level and locale are passed, in that
            // order, as the format arguments of R.string.format_feedback_info.
            emailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                context.getString(
                    R.string.format_feedback_info,
                    appName,
                    version,
                    model,
                    osVersion,
                    country
                )
            )
            context.startActivity(emailIntent)
        } else {
            Toast.makeText(context, "No mailbox ", Toast.LENGTH_SHORT).show()
        }
    }
}
