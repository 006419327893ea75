// Stand-in for com.ew.sdk.task.tracker.TaskStatRecorder of the app maker's ad SDK (not served): the
// SDK reports task statistics to its server; the stand-in only logs them.
package com.ew.sdk.task.tracker;

import com.ew.sdk.log.Logger;
import com.ew.sdk.task.model.TaskInfo;

public class TaskStatRecorder {

    private static final TaskStatRecorder instance = new TaskStatRecorder();

    public static TaskStatRecorder getInstance() {
        return instance;
    }

    public void recordStart(TaskInfo task) {
        Logger.log("task start: " + task.getTaskContent().getTargetPkgName());
    }

    public void recordOpen(TaskInfo task) {
        Logger.log("task open: " + task.getTaskContent().getTargetPkgName());
    }
}
