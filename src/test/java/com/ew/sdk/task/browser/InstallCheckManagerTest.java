/*
 * Checks that InstallCheckManager.checkExperience marks a task as running in TaskRunningManager.
 * At SDK level 23 the task waits until its tried package is installed, and the test lets the main
 * looper's poll find it. At the default SDK level the task runs at once. Both tests build a fresh
 * TaskInfo naming the same two packages.
 */
package com.ew.sdk.task.browser;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;

import com.ew.sdk.task.model.TaskContent;
import com.ew.sdk.task.model.TaskExperienceInfo;
import com.ew.sdk.task.model.TaskInfo;
import com.ew.sdk.task.tracker.TaskRunningManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallCheckManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static TaskInfo task() {
        // A new TaskInfo on each call, so the two tests never share an instance; its two package
        // names are the ones the tests install.
        return new TaskInfo(new TaskContent("com.example.tried", "com.example.store"), new TaskExperienceInfo(60000), false, 1);
    }

    @Test
    public void pollingMarksTheTaskRunningOnceItsPackageIsInstalled() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced through reflection and restored in the finally block, so later tests
        // in the runner see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            // The second package in the task is installed up front, so only the tried package is
            // missing when the check starts.
            install("com.example.store");
            TaskInfo task = task();
            InstallCheckManager.getInstance().checkExperience(task, "com.example.tried");
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(TaskRunningManager.getInstance().isRunning(task));

            install("com.example.tried");
            // Advancing the looper clock three seconds lets the delayed poll run and find the
            // newly installed package.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(TaskRunningManager.getInstance().isRunning(task));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void fromApi24TheTaskRunsAtOnce() {
        TaskInfo task = task();
        InstallCheckManager.getInstance().checkExperience(task, "com.example.tried");
        // No looper idling is needed here: the running state is set inside the call itself.
        assertTrue(TaskRunningManager.getInstance().isRunning(task));
    }
}
