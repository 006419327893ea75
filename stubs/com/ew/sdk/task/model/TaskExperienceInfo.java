// Stand-in for com.ew.sdk.task.model.TaskExperienceInfo of the app maker's ad SDK (not served): how
// long the user must try the promoted app.
package com.ew.sdk.task.model;

public class TaskExperienceInfo {

    private final long experienceTime;

    public TaskExperienceInfo(long experienceTime) {
        this.experienceTime = experienceTime;
    }

    public long getExperienceTime() {
        return experienceTime;
    }
}
