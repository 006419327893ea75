/*
 * Runs app start-up. In the main process only, it configures the ad, analytics and Firebase SDKs,
 * records version history in preferences, and fills AppSettings with locale, screen and user
 * flags. It then queues InitRunnable on the executor. That task first loads the localized config
 * files, copying them from assets into files/config when missing or outdated and falling back to
 * the asset when parsing fails. It then reads online parameters into AppSettings, which holds all
 * the shared state here.
 */
package com.learn.draw.sub.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.util.DisplayMetrics
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.ew.sdk.SDKAgent
import com.ew.sdk.TaskActiveListener
import com.google.firebase.FirebaseApp
import com.learn.draw.sub.App
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.executor.PriorityTask
import com.learn.draw.sub.executor.TaskExecutor
import com.learn.draw.sub.widget.AdEventDispatcher
import com.umeng.commonsdk.UMConfigure
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.Locale

object SdkInitializer {
    private const val TAG = "Init"

    fun initialize(application: App, pkgName: String) {
        // App.instance is set before the process check, so it exists in every process, while the
        // SDK setup below runs only in the main one.
        App.instance = application
        val context: Context = application
        if (isMainProcess(context)) {
            Adjust.onCreate(AdjustConfig(context, "YOUR_ADJUST_APP_TOKEN", "production"))
            FirebaseApp.initializeApp(context)
            SDKAgent.setUnityZoneId("rewardedVideo")
            SDKAgent.setVersionCheckEnable(false)
            SDKAgent.setTransparentNavBar(true)
            SDKAgent.setHomeShowInterstitial(false)
            SDKAgent.setTaskActivedListener(EmptyRewardListener)
            SDKAgent.autoShowPolicy(false)
            UMConfigure.init(context, 1, null)
            // The same dispatcher is handed to the SDK and stored on the application, so other
            // code can reach the ad listener that the SDK calls.
            val dispatcher: AdEventDispatcher = AdEventDispatcher()
            SDKAgent.setAdListener(dispatcher)
            application.adDispatcher = (dispatcher)
            val prefs: SharedPreferences = PreferenceHelper.getPreferences(context)
            val height: Int = ViewUtils.getRealScreenHeight(context)
            // Screens no taller than 720dp get the sw400 ad height and taller ones get sw720. The
            // pixel size is stored in adHeight.
            if (height.toFloat() <= application.getResources().getDimension(R.dimen.dimen_720dp)) AppSettings.adHeight =
                application.getResources().getDimensionPixelSize(R.dimen.adv_height_sw400) else AppSettings.adHeight =
                application.getResources().getDimensionPixelSize(R.dimen.adv_height_sw720)
            val pkg: String = application.getPackageName()
            val currentVersion: Int = PackageUtils.getVersionCode(context, pkg)
            AppSettings.versionName = (PackageUtils.getVersionName(context, pkg))
            // 0 means no version has been stored, as on a fresh install. lastVersionCode keeps the value
            // from before this launch's write.
            val lastVersion: Int = prefs.getInt("currentVersion", 0)
            AppSettings.lastVersionCode = (lastVersion)
            var firstVersion: Int = prefs.getInt("firstVersion", 0)
            // Example: a fresh install of version 12 stores first=12 and current=12. Upgrading to
            // 15 keeps first at 12 because it is already nonzero. A downgrade to 10 stores
            // current=10 and leaves first unchanged. commit writes synchronously.
            if (currentVersion != lastVersion) {
                if (currentVersion > lastVersion && firstVersion == 0) {
                    firstVersion = currentVersion
                }
                prefs.edit().putInt("firstVersion", firstVersion).putInt("currentVersion", currentVersion)
                    .commit()
            }
            AppSettings.firstVersionCode = (firstVersion)
            AppSettings.versionCode = (currentVersion)
            // Language is lowercased and country uppercased, which is the form used as lookup keys
            // in the config files.
            AppSettings.language = (Locale.getDefault().getLanguage().toLowerCase())
            AppSettings.country = (Locale.getDefault().getCountry().toUpperCase())
            val pins: SharedPreferences =
                application.getSharedPreferences("DrawAI", Context.MODE_PRIVATE)
            // Each flag is false when its key was never written to this preferences file.
            AppSettings.adjustEnabled = (pins.getBoolean("no_ad", false))
            AppSettings.areaCtrlEnabled = (pins.getBoolean("vip_user", false))
            AppSettings.isStickerEnabled = (pins.getBoolean("subscribe_user", false))
            AppSettings.isWandEnabled = (pins.getBoolean("trialed", false))
            AppSettings.canvasSize = (pins.getInt("view_width", 0))
            // 0 means no width is stored. The width is capped at 1080, so a 1440-pixel-wide screen
            // gives 1080 and a 720-pixel one gives 720.
            if (AppSettings.canvasSize == 0) {
                val displayMetrics: DisplayMetrics =
                    application.getResources().getDisplayMetrics()
                AppSettings.canvasSize =
                    (Math.min(displayMetrics.widthPixels, 1080))
                PreferenceHelper.putInt(context, "view_width", AppSettings.canvasSize)
            }
            // The file and online config loads run off this thread at priority 5. They must be
            // queued after versionCode is set, because loadAdConfig compares against it.
            TaskExecutor.executePrimary(PriorityTask(5, InitRunnable(application)))
        }
    }

    /**
     * The main process is named after the package, while other processes of the app carry
     * different names. Returns false when the current pid is not in the running list.
     */
    private fun isMainProcess(context: Context): Boolean {
        val pid: Int = android.os.Process.myPid()
        val manager: ActivityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (info in manager.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return context.getPackageName() == info.processName
            }
        }
        return false
    }

    /**
     * Passes the activity to SDKAgent.onCreate and, unlike initialize, does no main-process check.
     */
    fun initSdkForActivity(activity: Activity) {
        SDKAgent.onCreate(activity)
    }

    private class InitRunnable internal constructor(private val app: App) : Runnable {
        /**
         * Localized files load before online parameters, and both run on the executor thread
         * rather than the caller's.
         */
        override fun run() {
            loadLocalizedConfig(this.app)
            loadOnlineConfig(this.app)
        }
    }

    /**
     * Loads online SDK configuration parameters.
     *
     * @param context Application context.
     */
    fun loadOnlineConfig(context: Context) {
        // Read switch that controls uploading of training data
        var uploadEnabled: Boolean
        // A non-numeric or empty value makes toInt throw, which keeps upload enabled: "0" gives
        // false, while "1" or "abc" gives true.
        try {
            val param = SDKAgent.getOnlineParam("upload_training_data")
            uploadEnabled = (param.toInt() != 0)
        } catch (e: Exception) {
            uploadEnabled = true
        }
        AppSettings.isUploadEnabled = (uploadEnabled)
        loadAdConfig()
    }

    /** Loads ad related online parameters. */
    fun loadAdConfig() {
        try {
            val adTimeout =
                SDKAgent.getOnlineParam("interstitial_ad")
            // Any value that does not parse as an Int falls back to 30 seconds.
            AppSettings.timeoutSeconds = (adTimeout.toInt())
        } catch (e: Exception) {
            AppSettings.timeoutSeconds = (30)
        }
        try {
            val adCtrlParam = SDKAgent.getOnlineParam("adctrl")
            // This is true only when the online value equals this build's version code, for
            // example "57" with versionCode 57. A parse failure leaves isRulerEnabled as it was.
            AppSettings.isRulerEnabled = (adCtrlParam.toInt() == AppSettings.versionCode)
        } catch (e: Exception) {

        }
    }

    /**
     * Loads localized configuration files such as `language.json` and
     * `trainingAi.json`.
     */
    fun loadLocalizedConfig(context: Context) {
        // Locale is read again, so a later call after a locale change looks up the current
        // language and country.
        AppSettings.language = (Locale.getDefault().getLanguage().toLowerCase())
        AppSettings.country = (Locale.getDefault().getCountry().toUpperCase())

        // Load the localized subject texts
        val configDir: File = File(context.getFilesDir(), "config")
        val languageFile: File = File(configDir, "language.json")
        // A missing file is copied from assets first. If reading it still fails, readJsonFile
        // returns null and the asset is parsed directly below.
        if (!languageFile.exists()) {
            BitmapSaver.copyAssetToDir(context, "language.json", "config")
        }
        var languageJson: JSONObject? = JsonLoader.readJsonFile(languageFile)
        val languageVersion: Any? = languageJson?.opt("version")
        var version: Int = 0
        // Only an Int version counts, and a missing or non-Int value leaves 0. A version of 1 or
        // less, or a missing one, triggers the recopy, while 2 or more does not.
        if (languageVersion is Int) version = languageVersion
        if (version < 2) {
            BitmapSaver.copyAssetToDir(context, "language.json", "config")
        }
        if (languageJson != null) {
            loadLanguage(languageJson, false, context)
        } else {
            languageJson = JsonLoader.readJsonAsset(context, "language.json")
            loadLanguage(languageJson, true, context)
        }

        // Load AI training texts
        val trainingFile: File = File(configDir, "trainingAi.json")
        if (!trainingFile.exists()) {
            BitmapSaver.copyAssetToDir(context, "trainingAi.json", "config")
        }
        var trainingJson: JSONObject? = JsonLoader.readJsonFile(trainingFile)
        // Only the presence of a version key is checked, not its value. An unreadable file has no
        // version either, so it is recopied too.
        if (trainingJson?.opt("version") == null) {
            BitmapSaver.copyAssetToDir(context, "trainingAi.json", "config")
        }
        if (trainingJson != null) {
            loadTrainingAi(trainingJson, false, context)
        } else {
            trainingJson = JsonLoader.readJsonAsset(context, "trainingAi.json")
            loadTrainingAi(trainingJson, true, context)
        }
    }


    /** Parses prompt arrays from `language.json` based on the current locale. */
    private fun loadLanguage(root: JSONObject?, isDefault: Boolean, context: Context) {
        try {
            // Callers never pass null: the file branch checks for null, and readJsonAsset never
            // returns null. A missing "version" or "subjects" key throws into the catch. Errors
            // inside parseLanguageArrays are caught there and leave a partial map.
            val version: Int = root!!.getInt("version")
            AppSettings.languageVersion = (version)
            val subjects: JSONObject = root.getJSONObject("subjects")
            val map: HashMap<Int, Array<String>> = HashMap<Int, Array<String>>()
            JsonLoader.parseLanguageArrays(
                subjects,
                map,
                AppSettings.language,
                AppSettings.country
            )
            AppSettings.stringArrayMap = map
        } catch (e: JSONException) {
            // A bad local file is retried once with the bundled asset, and isDefault=true on that
            // retry stops any further recursion. If the asset also fails, stringArrayMap keeps its
            // earlier value.
            if (!isDefault) {
                var defaultRoot: JSONObject =
                    JsonLoader.readJsonAsset(context, "language.json")
                loadLanguage(defaultRoot, true, context)
            } else {
                e.printStackTrace()
            }
        }
    }

    /** Parses simple string resources from `trainingAi.json`. */
    private fun loadTrainingAi(root: JSONObject?, isDefault: Boolean, context: Context) {
        try {
            val version: Int = root!!.getInt("version")
            AppSettings.trainingVersion = (version)
            val lngNode: JSONObject = root.getJSONObject("lng")
            val map: HashMap<String, String> = HashMap<String, String>()
            JsonLoader.parseLanguageStrings(
                lngNode,
                map,
                AppSettings.language,
                AppSettings.country
            )
            AppSettings.stringMap = map
        } catch (e: JSONException) {
            // Unlike loadLanguage, stringMap is cleared before the fallback, so if the asset also
            // fails callers see an empty map rather than an older one.
            AppSettings.stringMap = (HashMap<String, String>())
            if (!isDefault) {
                var defaultRoot: JSONObject =
                    JsonLoader.readJsonAsset(context, "trainingAi.json")
                loadTrainingAi(defaultRoot, true, context)
            } else {
                e.printStackTrace()
            }
        }
    }

    /** No-op reward listener registered with the SDK. */
    private object EmptyRewardListener : TaskActiveListener {
        override fun onReward(context: Context?, reward: Int) {
            // No-op
        }
    }
}
