// Stand-in for com.ew.sdk.task.core.TaskConfig of the app maker's ad SDK (not served): the texts of
// the task browser's more menu, here fixed English ones.
package com.ew.sdk.task.core;

public class TaskConfig {

    private static final TaskConfig instance = new TaskConfig();

    public static TaskConfig getInstance() {
        return instance;
    }

    public String getRefreshText() {
        return "Refresh";
    }

    public String getCopyText() {
        return "Copy link";
    }

    public String getDefaultBrowserText() {
        return "Open in browser";
    }

    public String getCopySuccessText() {
        return "Link copied";
    }
}
