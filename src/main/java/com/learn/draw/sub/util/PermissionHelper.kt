/*
 * Sends the user to this app's system settings page and checks a runtime permission. If the
 * permission is missing, it either raises the platform request dialog or, once prompting has been
 * blocked, shows a snackbar instead.
 */
package com.learn.draw.sub.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R

object PermissionHelper {

    private val CHECK_OP_NO_THROW_NAME: String = "checkOpNoThrow"
    private val OP_POST_NOTIFICATION_NAME: String = "OP_POST_NOTIFICATION"

    /** Opens the app settings page so that user can grant permissions manually. */
    fun openAppSettings(context: Context) {
        val settingsIntent: Intent = Intent()
        // NEW_TASK lets a non-Activity context, such as the application, start the settings
        // screen.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            settingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
            // The package URI is built from AppSettings.packageName.
            settingsIntent.setData(Uri.fromParts("package", AppSettings.packageName, null))
        }
        context.startActivity(settingsIntent)
    }

    /**
     * Checks the given permission and requests it if it is not granted yet.
     *
     * @return true if the permission is already granted.
     */
    fun ensurePermission(activity: Activity, permission: String, viewId: Int): Boolean {
        val context: Context = activity
        val result: Int = ContextCompat.checkSelfPermission(context, permission)
        if (result != PackageManager.PERMISSION_GRANTED) {
            // The "request_permission" flag records that a request was made before. After that, a
            // false rationale result means the system will not show the dialog again, so the
            // R.string.permission_never snackbar appears. One flag is shared by all permissions.
            if (PreferenceHelper.getBoolean(context, "request_permission", false)
                &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
            ) {
                SnackbarUtils.showPermissionSnackbar(
                    context,
                    activity.findViewById<View>(viewId),
                    R.string.permission_never
                )
            } else {
                PreferenceHelper.putBoolean(context, "request_permission", true)
                // The request is asynchronous: the outcome arrives in the activity's
                // permission-result callback with request code 609, so this call still returns
                // false.
                ActivityCompat.requestPermissions(activity, arrayOf<String>(permission), 609)
            }
            return false
        }
        return true
    }
}
