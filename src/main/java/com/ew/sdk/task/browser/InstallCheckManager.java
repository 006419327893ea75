/*
 * Starts the experience stage of a task once its target has been launched. checkExperience records
 * the start and then, depending on the task's experience time and the platform level, either
 * queues the task for retry, marks it running and shows it directly, or stores it with a package
 * name and starts polling through InstallCheckRunnable on the shared handler. The runnable reads
 * and updates checkCount, targetPackage and pendingTask directly, and reset clears them and
 * cancels any queued poll.
 */
package com.ew.sdk.task.browser;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.ew.sdk.log.Logger;
import com.ew.sdk.task.model.TaskContent;
import com.ew.sdk.task.model.TaskExperienceInfo;
import com.ew.sdk.task.model.TaskInfo;
import com.ew.sdk.task.core.TaskRetryManager;
import com.ew.sdk.task.tracker.TaskRunningManager;
import com.ew.sdk.task.tracker.TaskStatRecorder;
import com.ew.sdk.task.util.TaskUtils;

public class InstallCheckManager {
    private static final InstallCheckManager INSTANCE = new InstallCheckManager();

    final int maxChecks = 20;
    /**
     * A count at maxChecks means polling is idle; checkExperience sets it to 0 to arm it.
     */
    int checkCount = maxChecks;
    String targetPackage;
    /**
     * Handler() binds to the looper of the thread that loads this class, so the singleton must
     * first be touched on a looper thread.
     */
    final Handler handler = new Handler();
    TaskInfo pendingTask;
    final Runnable checkRunnable = new InstallCheckRunnable(this);

    public static InstallCheckManager getInstance() {
        return INSTANCE;
    }

    private InstallCheckManager() {
    }

    public void checkExperience(TaskInfo task, String pkgName) {

        TaskStatRecorder.getInstance().recordStart(task);
        TaskRunningManager.getInstance().setWaitingTask(null);

        TaskExperienceInfo exInfo = TaskUtils.getExperienceInfo(task);

        // A task without experience info stops here, after its start has already been recorded.
        if (exInfo == null) {
            return;
        }
        long experienceTime = exInfo.getExperienceTime();
        if (Logger.isDebug()) {
            Logger.log("experience time:" + experienceTime);
        }
        // A zero or negative time leaves nothing to wait for: non-repeat tasks go to the retry
        // manager, and repeat tasks simply return.
        if (experienceTime <= 0) {
            boolean isRepeat = TaskUtils.isRepeatTask(task);
            //如果没有体验时间 直接添加到重试机制
            if (!isRepeat) {
                TaskRetryManager.getInstance().addTask(task);
            }
            return;
        }
        // Above API 23, no polling happens; the task is stamped with the current time, marked
        // running and current, and shown directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (Logger.isDebug()) {
                Logger.log("version is 7.0, come back to check experience :" + experienceTime);
            }
            task.setStatisticRunning(false);
            task.setStartTaskTime(System.currentTimeMillis());
            TaskRunningManager.getInstance().addRunningTask(task);
            TaskRunningManager.getInstance().setCurrentTask(task);
            TaskShowLauncher.getInstance().show(task, task.getShowLocationType());
            return;
        }
        // Arms the poll: the first run increments the count to 1, and the run that reaches 20
        // resets instead of checking, so at most 19 checks happen about 3 s apart.
        checkCount = 0;
        //保存当前的任务和包名
        pendingTask = task;
        targetPackage = pkgName;
        TaskRunningManager.getInstance().setCurrentTask(null);
        handler.postDelayed(checkRunnable, 0);
    }

    /**
     * Returns true if either the task's target package or its app store package is reported
     * installed.
     */
    boolean isInstalled(Context context, TaskInfo task) {
        TaskContent content = task.getTaskContent();
        if (TaskUtils.isAppInstalled(context, content.getTargetPkgName())) {
            return true;
        }

        return TaskUtils.isAppInstalled(context, content.getAppStore());
    }

    /**
     * Safe to call repeatedly; removing the callbacks stops an already queued check from firing
     * after the reset.
     */
    final void reset() {
        checkCount = maxChecks;

        if (pendingTask != null) {
            pendingTask = null;
        }

        if (!TextUtils.isEmpty(targetPackage)) {
            targetPackage = null;
        }

        handler.removeCallbacks(checkRunnable);
    }
}
