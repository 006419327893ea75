/*
 * Sets up process-wide state when the app starts: onCreate stores the package name in AppSettings
 * and hands SDK setup to SdkInitializer. It then prepares the drawAI database and registers a
 * lifecycle listener. The database step copies a bundled database file once, guarded by a
 * preference flag, then opens it writable and keeps a DaoSession that other code reads through
 * drawDao. The listener forwards resume and pause to Adjust and counts started activities.
 */
package com.learn.draw.sub

import android.app.Activity
import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.support.multidex.MultiDex
import com.adjust.sdk.Adjust
import com.ew.sdk.BaseApplication
import com.learn.draw.sub.database.DatabaseOpenHelper
import com.learn.draw.sub.database.dao.DaoMaster
import com.learn.draw.sub.database.dao.DaoSession
import com.learn.draw.sub.util.BitmapSaver
import com.learn.draw.sub.util.PreferenceHelper
import com.learn.draw.sub.util.SdkInitializer
import com.learn.draw.sub.widget.AdEventDispatcher
import java.io.File

class App : BaseApplication() {

    private var daoMaster: DaoMaster? = null
    var drawDao: DaoSession? = null
        private set

    /**
     * The property's own getter already compiles to getDrawDao on the JVM, so this function gets
     * the JVM name drawDaoFn to avoid a clashing signature.
     */
    @JvmName("drawDaoFn")
    fun getDrawDao() = drawDao
    private lateinit var database: SQLiteDatabase
    private var startedActivityCount = 0 // 处于显示状态的 Activity
    var adDispatcher: AdEventDispatcher? = null

    override fun onCreate() {
        super.onCreate()
        AppSettings.packageName = packageName

        SdkInitializer.initialize(this, javaClass.`package`.name)
        initDatabase()
        registerActivityLifecycleCallbacks(LifecycleTracker())
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex.install runs right after the base context is attached, before onCreate, so
        // classes in secondary dex files can be loaded.
        MultiDex.install(this)
    }

    private fun initDatabase() {
        // 检测是否第一次登陆
        if (PreferenceHelper.getBoolean(this, "firstIn", true)) {
            // 拷贝默认数据库
            val databasePath = filesDir.parentFile.absolutePath +
                    File.separator + "databases" + File.separator + "drawAI"
            // The copy runs before DatabaseOpenHelper opens drawAI below, so on first run the file
            // that is opened is the bundled one.
            BitmapSaver.copyAsset(this, "drawAI", databasePath)

            // 将第一次登陆状态保存
            PreferenceHelper.putBoolean(this, "firstIn", false)
        }

        val openHelper = DatabaseOpenHelper(this, "drawAI")
        database = openHelper.writableDatabase
        daoMaster = DaoMaster(database)
        drawDao = daoMaster?.newSession()
    }

    /**
     * Activity 生命周期监听
     */
    private inner class LifecycleTracker : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
            startedActivityCount++
        }

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivityCount--
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }
    }

    companion object {

        var instance: App? = null

        @JvmName("instanceFn")
        fun getInstance() = instance
    }
}
