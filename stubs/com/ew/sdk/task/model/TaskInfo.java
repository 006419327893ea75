// Stand-in for com.ew.sdk.task.model.TaskInfo of the app maker's ad SDK (not served): one ad task,
// with its content, its experience info (null when it has none) and whether it repeats.
package com.ew.sdk.task.model;

public class TaskInfo {

    private final TaskContent taskContent;
    private final TaskExperienceInfo experienceInfo;
    private final boolean repeat;
    private final int showLocationType;
    private boolean statisticRunning;
    private long startTaskTime;

    public TaskInfo(TaskContent taskContent, TaskExperienceInfo experienceInfo, boolean repeat, int showLocationType) {
        this.taskContent = taskContent;
        this.experienceInfo = experienceInfo;
        this.repeat = repeat;
        this.showLocationType = showLocationType;
    }

    public TaskContent getTaskContent() {
        return taskContent;
    }

    public TaskExperienceInfo getExperienceInfo() {
        return experienceInfo;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public int getShowLocationType() {
        return showLocationType;
    }

    public void setStatisticRunning(boolean statisticRunning) {
        this.statisticRunning = statisticRunning;
    }

    public void setStartTaskTime(long startTaskTime) {
        this.startTaskTime = startTaskTime;
    }
}
