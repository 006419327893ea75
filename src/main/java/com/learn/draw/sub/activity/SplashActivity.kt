/*
 * Plays a Lottie splash animation while a background task prepares local data, then opens
 * MainActivity. The handler needs two messages: one when the animation ends and one when the
 * background task finishes. The first only sets ready, and the second starts MainActivity, so
 * whichever finishes last triggers the move. The task creates the cover directory, reloads
 * localized config and runs version migrations or resumes an unfinished version-21 upgrade. It
 * also seeds the training table from trainingAi.json and copies banner shader images, and each of
 * those two steps is guarded by a preference flag that is cleared after it runs.
 */
package com.learn.draw.sub.activity

import android.animation.Animator
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.learn.draw.sub.App
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.database.entity.Picture
import com.learn.draw.sub.database.entity.Subject
import com.learn.draw.sub.database.entity.Training
import com.learn.draw.sub.database.repository.PictureRepository
import com.learn.draw.sub.database.repository.SubjectRepository
import com.learn.draw.sub.database.repository.TrainingRepository
import com.learn.draw.sub.executor.PriorityTask
import com.learn.draw.sub.executor.TaskExecutor
import com.learn.draw.sub.util.BitmapSaver
import com.learn.draw.sub.util.JsonLoader
import com.learn.draw.sub.util.PreferenceHelper
import com.learn.draw.sub.util.SdkInitializer
import com.learn.draw.sub.widget.EmptyAnimatorListener
import com.umeng.analytics.MobclickAgent
import org.json.JSONObject
import java.io.File

class SplashActivity : AppCompatActivity() {

    /**
     * Set by the first handler message. The second message finds it true and leaves the splash
     * screen.
     */
    private var ready = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_splash)
        val lottieView = findViewById<LottieAnimationView>(R.id.lottie_animator)
        lottieView.addAnimatorListener(object : EmptyAnimatorListener() {
            override fun onAnimationEnd(animation: Animator) {
                // This is the animation's message; the background task sends the other one when it
                // is done.
                handler.sendEmptyMessage(0)
            }
        })
        lottieView.playAnimation()

        // Setup is handed to TaskExecutor and captures this activity as its context; its last step
        // sends the handler's second message.
        TaskExecutor.executeSecondary(PriorityTask(5, Runnable {
            val coverDir = File(filesDir, "cover")
            if (!coverDir.exists()) {
                coverDir.mkdir()
            }
            SdkInitializer.loadLocalizedConfig(this@SplashActivity)

            // Migration runs when lastVersionCode is non-zero and differs from versionCode. Otherwise the
            // version-21 upgrade is rerun only if its flag was left false, which means an earlier
            // run started but never finished.
            if (AppSettings.instance.lastVersionCode != AppSettings.instance.versionCode && AppSettings.instance.lastVersionCode != 0) {
                migrateFromVersion(AppSettings.instance.lastVersionCode)
            } else if (!PreferenceHelper.getBoolean(this@SplashActivity, KEY_UPGRADE_21, true)) {
                // The flag defaults to true, so an install that never stored it skips this branch.
                upgradeLocalData21()
            }
            // Seeds Training rows once. Each key of the "lng" object that is not listed in
            // "removed" is saved with state 0, and the file's "version" is stored under train_ai.
            // Example: lng keys a, b, c with removed [b] gives rows a and c.
            if (PreferenceHelper.getBoolean(this, "initTrainDB", true)) {
                val repo = TrainingRepository()
                val trainDir = File(filesDir, "config")
                val trainFile = File(trainDir, "trainingAi.json")
                // The asset is copied into files/config only when the file is absent, so a file
                // already on disk is read as it is.
                if (!trainFile.exists()) {
                    BitmapSaver.copyAssetToDir(this@SplashActivity, "trainingAi.json", "config")
                }
                // Any read or parse failure, including a null root caught by the !!, is swallowed.
                // initTrainDB is still set false below, so seeding is not attempted again.
                try {
                    val root = JsonLoader.readJsonFile(trainFile)!!
                    val json = root.getJSONObject("lng")
                    val removes = root.getJSONArray("removed")
                    val removeItems = ArrayList<String>()
                    var i = 0
                    while (i < removes.length()) {
                        removeItems.add(removes.getString(i))
                        i++
                    }
                    for (key in json.keys()) {
                        if (!removeItems.contains(key)) {
                            val training = Training()
                            training.name = key
                            training.state = 0
                            repo.saveTraining(training)
                        }
                    }
                    PreferenceHelper.putInt(App.instance!!, "train_ai", root.getInt("version"))
                } catch (ignored: Exception) {
                }

                PreferenceHelper.putBoolean(this, "initTrainDB", false)
            }
            // Banner shader images are copied on the first run only; the flag is cleared after the
            // copy calls return.
            if (PreferenceHelper.getBoolean(this, "copyShader", true)) {
                copyBannerShaders()
                PreferenceHelper.putBoolean(this, "copyShader", false)
            }
            handler.sendEmptyMessage(0)
        }))
    }

    // Opens MainActivity once both the splash animation and the background setup have finished.
    private val handler: Handler = object : Handler() {
        // msg.what is not checked; only the count of messages received decides whether
        // MainActivity starts.
        override fun handleMessage(msg: Message?) {
            if (ready) {
                val i = Intent(this@SplashActivity, MainActivity::class.java)
                startActivity(i)
                finish()
            } else {
                ready = true
            }
        }
    }

    /**
     * Each step applies when the stored previous version code is below its threshold, and the
     * steps run in ascending order. Example: coming from 3 runs all three steps, from 6 runs the
     * last two, and from 10 runs only the version-21 upgrade.
     */
    private fun migrateFromVersion(lastMode: Int) {
        if (lastMode < 4) {
            // Only screens wider than 1080 px get the canvas size set to their width and saved
            // under view_width; narrower screens keep their current setting.
            val screenWidth = resources.displayMetrics.widthPixels
            if (screenWidth > 1080) {
                AppSettings.instance.canvasSize = application.resources.displayMetrics.widthPixels
                PreferenceHelper.putInt(application, "view_width", AppSettings.instance.canvasSize)
            }
        }
        if (lastMode < 8) {
            PictureRepository().resetUnlockSticker()
        }
        if (lastMode < 21) {
            upgradeLocalData21()
        }
    }

    /**
     * The upgrade flag is written false first and true last. A crash in between leaves it false,
     * and onCreate reruns this method on the next launch, which is why the import steps check for
     * existing rows.
     */
    private fun upgradeLocalData21() {
        PreferenceHelper.putBoolean(this, KEY_UPGRADE_21, false)
        // language.json is copied into files/config before localized config is loaded again.
        BitmapSaver.copyAssetToDir(this, "language.json", "config")
        SdkInitializer.loadLocalizedConfig(this@SplashActivity)

        val json = JsonLoader.readJsonAsset(this, "local.json")
        importPicData(json)
        importChosenPics(json)
        // Caps the stored "version" at 1: any value above 1 is reset to 1, while 0 and 1 are left
        // unchanged.
        if (PreferenceHelper.getInt(App.instance!!, "version", 0) > 1) {
            PreferenceHelper.putInt(App.instance!!, "version", 1)
        }
        PreferenceHelper.putBoolean(this, KEY_UPGRADE_21, true)
    }

    /**
     * For each subject number from start to end inclusive, the subject is inserted if the
     * repository lacks it. If its local picture count differs from its "count" (default 6), each
     * listed picture number that is not stored yet and has an entry in "pics" is inserted.
     * Example: count 6 with 4 pictures stored inserts only the listed numbers still missing.
     */
    private fun importPicData(json: JSONObject?) {
        val subjectRepo = SubjectRepository()
        val pictureRepo = PictureRepository()

        val pics = json!!.getJSONObject("pics")
        val subjects = json.getJSONObject("subjects")
        val start = subjects.getInt("start")
        val end = subjects.getInt("end")
        for (i in start..end) {
            // Numbers in the range without an entry are skipped, so the range may contain gaps.
            if (subjects.opt(i.toString()) != null) {
                var subjectId: Long? = subjectRepo.findSubjectIdByNum(i)
                val subject = subjects.getJSONObject(i.toString())

                if (subjectId == null) {
                    subjectId = subjectRepo.insertSubject(parseSubjectEntity(i, subject))
                }
                val localCount = subjectRepo.countPicturesInSubject(subjectId!!)
                val remoteCount = subject.optInt("count", 6)
                if (localCount != remoteCount) {
                    val picArr = subject.optJSONArray("pics")
                    if (picArr != null) {
                        var j = 0
                        val len = picArr.length()
                        while (j < len) {
                            var num: Int
                            try {
                                num = picArr.getInt(j)
                            } catch (e: Exception) {
                                j++
                                continue
                            }

                            if (!pictureRepo.existsNum(num) && pics.opt(num.toString()) != null) {
                                val pic = pics.optJSONObject(num.toString())
                                val picture = parsePicEntity(num, pic, subjectId)
                                // parsePicEntity gives null for an entry without "content", and
                                // such a picture is not inserted.
                                if (picture != null) {
                                    pictureRepo.insertPicture(picture)
                                }
                            }
                            j++
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the integer numbers from "chosen", skipping entries that are not integers, and
     * passes them to toggleLockState in one call. A missing or empty array does nothing.
     */
    private fun importChosenPics(json: JSONObject?) {
        val pictureRepo = PictureRepository()

        if (json!!.opt("chosen") != null) {
            val chosen = json.getJSONArray("chosen")
            if (chosen.length() > 0) {
                val pics = ArrayList<Int>()
                for (i in 0 until chosen.length()) {
                    try {
                        pics.add(chosen.getInt(i))
                    } catch (e: Exception) {
                    }

                }
                pictureRepo.toggleLockState(pics)
            }
        }
    }

    /**
     * Copies three images from the bannerBg assets folder into files/banner_shader under the same
     * file names, creating the directory if needed.
     */
    private fun copyBannerShaders() {
        val styles = arrayOf("style_alien.png", "style_foot_1.png", "style_wave.png")
        val shaderDir = File(filesDir, "banner_shader")
        if (!shaderDir.exists()) {
            shaderDir.mkdir()
        }

        for (i in styles.indices) {
            BitmapSaver.copyAsset(this, "bannerBg/" + styles[i], shaderDir.absolutePath + File.separator + styles[i])
        }
    }

    /**
     * The flag starts from the "type" value: 0 gives 4, 1 gives 2, and any other value gives 1. It
     * then gets 0x20 and 0x100 added, plus 0x400 when a subject id is given. Example: type 1 with
     * a subject gives 2 or 0x20 or 0x100 or 0x400, which is 0x522.
     */
    private fun parsePicEntity(num: Int, json: JSONObject, subjectId: Long?): Picture? {
        if (json.opt("content") == null) {
            return null
        }
        val content = json.getString("content")
        val wallType = json.optInt("type", 0)
        val visibleDate = json.optInt("visibleDate", 0)
        var flag: Int
        when (wallType) {
            0 -> flag = 4
            1 -> flag = 2
            else -> flag = 1
        }
        flag = flag or 0x20
        flag = flag or 0x100
        if (subjectId != null) {
            flag = flag or 0x400
        }
        return Picture(num, content, subjectId, flag, null, visibleDate)
    }

    private fun parseSubjectEntity(num: Int, json: JSONObject): Subject {
        return Subject(num,
                1,
                0xFF000000.toInt() or json.optInt("bgColor", Color.WHITE),
                0xFF000000.toInt() or json.optInt("btnColor", Color.WHITE),
                0xFF000000.toInt() or json.optInt("coverColor", Color.WHITE),
                json.optString("bannerBg", null),
                "local://" + json.optString("path"),
                json.optInt("visibleDate", 0),
                json.optInt("count", 6)
        )
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    companion object {
        internal val KEY_UPGRADE_21 = "upgrade21"
    }
}
