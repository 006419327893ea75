// Stand-in for com.ew.sdk.task.util.TaskUtils of the app maker's ad SDK (not served): screen sizes,
// the clipboard, a task's experience info and whether an app is installed, read from the system.
package com.ew.sdk.task.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ew.sdk.task.model.TaskExperienceInfo;
import com.ew.sdk.task.model.TaskInfo;

public class TaskUtils {

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", text));
    }

    public static TaskExperienceInfo getExperienceInfo(TaskInfo task) {
        return task.getExperienceInfo();
    }

    public static boolean isRepeatTask(TaskInfo task) {
        return task.isRepeat();
    }

    public static boolean isAppInstalled(Context context, String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
