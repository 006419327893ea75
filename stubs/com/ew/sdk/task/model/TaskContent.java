// Stand-in for com.ew.sdk.task.model.TaskContent of the app maker's ad SDK (not served): the app an
// "install and try" task promotes, and the package of the store that offers it.
package com.ew.sdk.task.model;

public class TaskContent {

    private final String targetPkgName;
    private final String appStore;

    public TaskContent(String targetPkgName, String appStore) {
        this.targetPkgName = targetPkgName;
        this.appStore = appStore;
    }

    public String getTargetPkgName() {
        return targetPkgName;
    }

    public String getAppStore() {
        return appStore;
    }
}
