// Stand-in for com.ew.sdk.task.browser.TaskCompletionHandler of the app maker's ad SDK (not served):
// the SDK rewards a tried task through its server, which is not rebuilt; the stand-in only logs it.
package com.ew.sdk.task.browser;

import com.ew.sdk.log.Logger;
import com.ew.sdk.task.model.TaskInfo;

public class TaskCompletionHandler {

    private static final TaskCompletionHandler instance = new TaskCompletionHandler();

    public static TaskCompletionHandler getInstance() {
        return instance;
    }

    public void handle(TaskInfo task) {
        Logger.log("task tried: " + task.getTaskContent().getTargetPkgName());
    }
}
