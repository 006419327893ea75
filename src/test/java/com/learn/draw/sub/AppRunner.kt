/*
 * Starts the app in Robolectric as a device would, screen after screen, and saves what each window
 * drew. launch wraps each activity in a controller and appends it to shown, whose last entry is
 * the current top. The run loop advances the main looper in 100 ms steps and launches any activity
 * the app started. It destroys the ones that finished, and once the awaited activity is on top it
 * keeps going for the settle time. Each screen is captured just before the next one covers it, and
 * the top one is captured at the end.
 */
package com.learn.draw.sub

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TabHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The host's part of a start, in place of a device: `mvn -B test -Dtest=AppRunner`.
 * It starts the launcher activity, or `-Dstart=.activity.X`, starts each activity the app starts,
 * runs the main looper until `-Duntil` (MainActivity, or the started one) is resumed and `-Dsettle`
 * ms (3000) more, and saves a PNG of each activity window it showed to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [AppRunner.DeviceTabHost::class, AppRunner.DeviceTabSpec::class])
class AppRunner {
    /** Robolectric's own TabHost shadow adds the tab indicators to the host; a device lays them out in its TabWidget. */
    @Implements(TabHost::class)
    class DeviceTabHost : ShadowViewGroup()
    @Implements(TabHost.TabSpec::class)
    class DeviceTabSpec

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every controller launched, in launch order; an entry's index plus one numbers its
     * screenshot.
     */
    private val shown = ArrayList<ActivityController<out Activity>>()

    @Test
    fun run() {
        val start = System.getProperty("start")
        // Without -Dstart the manifest's launch intent is used, and the !! throws if the package
        // has none.
        val intent = if (start == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!! else Intent().setClassName(app, name(start))
        // A given -Duntil wins; otherwise MainActivity is awaited after a launcher start, or the
        // started activity itself after -Dstart.
        val until = System.getProperty("until")?.let { name(it) } ?: if (start == null) name(".activity.MainActivity") else intent.component!!.className
        launch(intent)
        val timeout = System.currentTimeMillis() + 60000
        // Long.MAX_VALUE marks "not yet settled", so the loop runs until the awaited screen
        // appears or the 60 s wall-clock timeout fails the check.
        var settled = Long.MAX_VALUE
        while (System.currentTimeMillis() < settled) {
            check(System.currentTimeMillis() < timeout) { "$until did not show" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20) // the app's background tasks run on real threads
            // Only one started intent is popped per pass, so a chain of starts takes several
            // passes.
            val next = shadowOf(app).nextStartedActivity
            if (next != null) {
                // The current top is captured now, before the new activity covers it.
                save(shown.last().get())
                launch(next)
            }
            // Activities that called finish are driven through pause, stop and destroy; the
            // isDestroyed test keeps each from being destroyed twice.
            shown.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
            val top = shown.last().get()
            // The deadline is set only once, and not while the awaited activity is itself
            // finishing.
            if (settled == Long.MAX_VALUE && top.javaClass.name == until && !top.isFinishing) {
                // With the default settle, the loop ends 3000 ms of wall time after the awaited
                // screen first showed, at 100 ms of looper time per pass.
                settled = System.currentTimeMillis() + (System.getProperty("settle") ?: "3000").toLong()
            }
        }
        save(shown.last().get())
    }

    /**
     * ".activity.MainActivity" becomes the package name plus that suffix; a full class name passes
     * through unchanged.
     */
    private fun name(activity: String) = if (activity.startsWith(".")) app.packageName + activity else activity

    private fun launch(intent: Intent) {
        // Only explicit intents can be launched: the component's !! throws for an intent without
        // one.
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        println("AppRunner: start ${cls.name} ${intent.extras ?: ""}")
        shown.add(Robolectric.buildActivity(cls, intent).setup())
    }

    private fun save(activity: Activity) {
        val view: View = activity.window.decorView
        // A window that was never laid out has zero width and is skipped, so no file is written
        // for it.
        if (view.width == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // For example, the second activity launched, a MainActivity, is saved as
        // target/screens/2-MainActivity.png.
        val file = File("target/screens/${shown.indexOfFirst { it.get() === activity } + 1}-${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AppRunner: saved ${file.absolutePath}")
    }
}
