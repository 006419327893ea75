// Stand-in for com.ew.sdk.task.tracker.TaskRunningManager of the app maker's ad SDK (not served):
// holds the waiting task, the current one and the running ones.
package com.ew.sdk.task.tracker;

import com.ew.sdk.task.model.TaskInfo;

import java.util.ArrayList;
import java.util.List;

public class TaskRunningManager {

    private static final TaskRunningManager instance = new TaskRunningManager();
    private final List<TaskInfo> runningTasks = new ArrayList<>();
    private TaskInfo waitingTask;
    private TaskInfo currentTask;

    public static TaskRunningManager getInstance() {
        return instance;
    }

    public void setWaitingTask(TaskInfo task) {
        waitingTask = task;
    }

    public void addRunningTask(TaskInfo task) {
        if (!runningTasks.contains(task)) {
            runningTasks.add(task);
        }
    }

    public boolean isRunning(TaskInfo task) {
        return runningTasks.contains(task);
    }

    public void setCurrentTask(TaskInfo task) {
        currentTask = task;
    }
}
