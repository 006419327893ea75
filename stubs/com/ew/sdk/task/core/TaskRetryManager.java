// Stand-in for com.ew.sdk.task.core.TaskRetryManager of the app maker's ad SDK (not served): queues
// the tasks to try again; the stand-in SDK never runs them again.
package com.ew.sdk.task.core;

import com.ew.sdk.task.model.TaskInfo;

import java.util.ArrayList;
import java.util.List;

public class TaskRetryManager {

    private static final TaskRetryManager instance = new TaskRetryManager();
    private final List<TaskInfo> tasks = new ArrayList<>();

    public static TaskRetryManager getInstance() {
        return instance;
    }

    public void addTask(TaskInfo task) {
        tasks.add(task);
    }
}
