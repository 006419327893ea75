// Stand-in for com.ew.sdk.task.browser.TaskShowLauncher of the app maker's ad SDK (not served): the
// SDK shows a started task in its task UI, which is not rebuilt; the stand-in only logs it.
package com.ew.sdk.task.browser;

import com.ew.sdk.log.Logger;
import com.ew.sdk.task.model.TaskInfo;

public class TaskShowLauncher {

    private static final TaskShowLauncher instance = new TaskShowLauncher();

    public static TaskShowLauncher getInstance() {
        return instance;
    }

    public void show(TaskInfo task, int showLocationType) {
        Logger.log("task show: " + task.getTaskContent().getTargetPkgName() + " at " + showLocationType);
    }
}
