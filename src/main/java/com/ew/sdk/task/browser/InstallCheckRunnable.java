/*
 * Runs one polling step for InstallCheckManager: it counts the attempt, stops on a missing package
 * or at the limit, and otherwise checks the target package. On a hit it starts the pending task's
 * running state, records the open, runs completion handling and resets; otherwise it reschedules
 * itself after 3 s.
 */
package com.ew.sdk.task.browser;

import android.text.TextUtils;

import com.ew.sdk.log.Logger;
import com.ew.sdk.plugin.PluginContext;
import com.ew.sdk.task.tracker.TaskRunningManager;
import com.ew.sdk.task.tracker.TaskStatRecorder;
import com.ew.sdk.task.util.TaskUtils;

class InstallCheckRunnable implements Runnable {

    final InstallCheckManager manager;

    InstallCheckRunnable(InstallCheckManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.checkCount++;

        if (Logger.isDebug()) {
            Logger.log("check install app is open,check count:" + manager.checkCount);
        }

        if (TextUtils.isEmpty(manager.targetPackage)) {
            manager.reset();
            return;
        }
        // With maxChecks at 20, the run that raises the count to 20 resets and stops.
        if (manager.checkCount >= manager.maxChecks) {
            manager.reset();
            return;
        }
        if (manager.pendingTask == null) {
            manager.reset();
        }

        boolean isTopTarget = TaskUtils.isAppInstalled(PluginContext.appContext, manager.targetPackage);
        if (isTopTarget) {
            manager.pendingTask.setStartTaskTime(System.currentTimeMillis());
            TaskRunningManager.getInstance().addRunningTask(manager.pendingTask);
            TaskStatRecorder.getInstance().recordOpen(manager.pendingTask);
            TaskRunningManager.getInstance().setCurrentTask(manager.pendingTask);
            TaskCompletionHandler.getInstance().handle(manager.pendingTask);
            manager.reset();
        } else {
            boolean isTargetInstalled = manager.isInstalled(PluginContext.appContext, manager.pendingTask);
            // When neither the target nor the store app is installed, no further run is posted and
            // the fields stay set until the next reset.
            if (isTargetInstalled) {
                manager.handler.postDelayed(manager.checkRunnable, 3 * 1000);
            }
        }
    }
}
