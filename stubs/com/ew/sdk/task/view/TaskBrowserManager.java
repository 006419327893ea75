// Stand-in for com.ew.sdk.task.view.TaskBrowserManager of the app maker's ad SDK (not served): shows
// the task browser's short messages as toasts.
package com.ew.sdk.task.view;

import android.content.Context;
import android.widget.Toast;

public class TaskBrowserManager {

    private static final TaskBrowserManager instance = new TaskBrowserManager();

    public static TaskBrowserManager getInstance() {
        return instance;
    }

    public void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
