/*
 * Keeps the local drawing catalogue and training list in step with remote data. fetchConfig reads
 * the version and language numbers from the Firebase Realtime Database config node once. It then
 * queues background tasks that download a language file and a versioned content JSON, insert
 * missing pictures and subjects through the repositories, apply mark, unmark and lock lists, and
 * tell a ConfigListener what changed. fetchTrainingAi does the same for training names, keyed by
 * an integer read as plain text and compared with the train_ai preference. The remaining methods
 * queue single network calls and change local rows or preferences only when the call reports
 * success, and sync progress is kept in the version, train_ai and order_word preferences.
 */
package com.learn.draw.sub.util

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.learn.draw.sub.App
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.database.entity.Picture
import com.learn.draw.sub.database.entity.Subject
import com.learn.draw.sub.database.entity.Training
import com.learn.draw.sub.database.repository.PictureRepository
import com.learn.draw.sub.database.repository.SubjectRepository
import com.learn.draw.sub.database.repository.TrainingRepository
import com.learn.draw.sub.executor.PriorityTask
import com.learn.draw.sub.executor.TaskExecutor
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields of its own; network and database work is queued through
 * TaskExecutor.executeSecondary as PriorityTask objects, so the public sync methods return before
 * any download or upload finishes.
 */
object RemoteConfigSync {
    /**
     * Callbacks invoked by fetchConfig from inside its queued content task, not from the database
     * callback; each fires at most once per sync and only when its part of the content JSON
     * changed something locally.
     */
    interface ConfigListener {
        /**
         * Fired only when at least one new subject row was inserted; pictures added to an already
         * known subject do not trigger it.
         */
        fun onSubjectsChanged()
        /**
         * Fired only when the picsRange pass inserted at least one picture; pictures inserted from
         * a subject's own list do not trigger it.
         */
        fun onPicsChanged()
        /**
         * Fired when pictureRepository.toggleLockState returns true for the chosen list.
         */
        fun onChosenChanged()
    }

    /**
     * Starts one read of the config node and returns at once. The snapshot must hold Long values
     * under version and language, otherwise nothing happens. Two independent updates may follow: a
     * language file download when language is above AppSettings.languageVersion, and a content
     * update when the stored version preference is below the server version. onCancelled is empty,
     * so a failed read leaves everything as it was.
     */
    fun fetchConfig(listener: ConfigListener) {
        val database = FirebaseDatabase.getInstance()
        val configRef = database.reference.child("config")

        // addListenerForSingleValueEvent delivers the current value once and then detaches, so
        // repeated calls to fetchConfig do not pile up listeners.
        configRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // An absent config node has a null value; nothing is updated in that case.
                if (dataSnapshot.value == null) return

                val server: Long
                val serverLang: Long
                try {
                    // Values are cast straight to Long; a missing child gives null and a value of
                    // another type fails the cast, and both land in the catch below, which
                    // abandons the whole sync including the language check.
                    server = dataSnapshot.child("version").value as Long
                    serverLang = dataSnapshot.child("language").value as Long
                } catch (e: Exception) {
                    return
                }
                // The local content version defaults to 0, so a fresh install requests the file
                // numbered 0.
                val local = PreferenceHelper.getInt(App.getInstance()!!, "version", 0)

                // Depends only on the server "language" value exceeding languageVersion, independent of
                // the content version check below.
                if (serverLang > AppSettings.getInstance().languageVersion) {
                    // language.json goes into the config folder of the app's files directory, and
                    // SdkInitializer reloads the localized config only when downloadFile reports
                    // success.
                    val configDir = File(App.getInstance()?.filesDir, "config")
                    val json = File(configDir, "language.json")
                    TaskExecutor.executeSecondary(PriorityTask(1,
                            Runnable {
                                val url = DrawApi.host("https://firebasestorage.googleapis.com") +
                                        "/v0/b/content-bucket.example/o/config%2F" +
                                        "language.json?alt=media"
                                val done = DrawApi.getInstance().downloadFile(url, json)
                                if (done) {
                                    SdkInitializer.loadLocalizedConfig(App.getInstance()!!)
                                }
                            }
                    ))
                }


                // The content update runs only when the stored version is behind. The requested
                // file is named after the local version, not the server one: with local 3 and
                // server 5 the task fetches the file for 3, applies it, then stores that JSON's
                // own version field, or 5 if the field is missing. If the task returns early or
                // throws before its end, the preference is not advanced and the next fetchConfig
                // asks for the same file again.
                if (local < server) {
                    TaskExecutor.executeSecondary(PriorityTask(1,
                            Runnable {
                                val url = DrawApi.host("https://firebasestorage.googleapis.com") +
                                        "/v0/b/content-bucket.example/o/config%2Fversion" +
                                        local + ".json?alt=media"
                                // A null result ends the task without touching the stored version.
                                val jsonObject = DrawApi.getInstance().fetchJsonObject(url)
                                if (jsonObject == null) return@Runnable

                                // Repositories are created inside the queued task, so all database
                                // writes below happen there rather than in the Firebase callback.
                                val pictureRepository = PictureRepository()
                                val subjectRepository = SubjectRepository()

                                // The pics object is the lookup table for both passes below:
                                // picsRange inserts standalone pictures and the subjects pass
                                // takes each subject's picture numbers from it. Subjects are
                                // therefore processed only when pics is present.
                                if (jsonObject.opt("pics") != null) {
                                    val pics = jsonObject.getJSONObject("pics")
                                    if (jsonObject.opt("picsRange") != null) {
                                        val rangePics = jsonObject.getJSONArray("picsRange")
                                        var hasUpdated = false
                                        // Only the first two entries of picsRange are read, as an
                                        // inclusive start and end: [10, 12] checks numbers 10, 11
                                        // and 12, and a start above the end gives an empty loop.
                                        // Numbers already stored and numbers without an entry in
                                        // pics are skipped, so rerunning the same file inserts
                                        // nothing twice.
                                        if (rangePics.length() > 0) {
                                            val start = rangePics.getInt(0)
                                            val end = rangePics.getInt(1)
                                            for (i in start..end) {
                                                val key = i.toString()
                                                if (!pictureRepository.existsNum(i)) {
                                                    if (pics.opt(key) != null) {
                                                        val picObj = pics.optJSONObject(key)
                                                        // Standalone pictures get a null subject id, which
                                                        // keeps the 0x400 flag off in parsePic.
                                                        val pic = parsePic(i, picObj, null)
                                                        if (pic != null) {
                                                            pictureRepository.insertPicture(pic)
                                                            hasUpdated = true
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (hasUpdated) {
                                            listener.onPicsChanged()
                                        }
                                    }

                                    // Needs both subjectsRange and subjects. For each number in
                                    // the inclusive range that has an entry, an unknown subject is
                                    // inserted and its cover download queued; then, for new and
                                    // existing subjects alike, the subject's pictures are topped
                                    // up when the stored count differs from the entry's count,
                                    // default 6.
                                    if (jsonObject.opt("subjectsRange") != null && jsonObject.opt("subjects") != null) {
                                        val rangeSub = jsonObject.getJSONArray("subjectsRange")
                                        val subs = jsonObject.getJSONObject("subjects")
                                        var hasUpdated = false
                                        if (rangeSub.length() > 0) {
                                            val start = rangeSub.getInt(0)
                                            val end = rangeSub.getInt(1)
                                            var sub: Subject?
                                            for (i in start..end) {
                                                val key = i.toString()
                                                if (subs.opt(key) != null) {
                                                    // Lookup uses the subject number from the JSON; the
                                                    // returned row id, not the number, is what pictures
                                                    // and the cover task are tied to.
                                                    var subjectId: Long? = subjectRepository.findSubjectIdByNum(i)
                                                    val subObj = subs.getJSONObject(key)
                                                    if (subjectId == null) {
                                                        sub = parseSubject(i, subObj)
                                                        subjectId = subjectRepository.insertSubject(sub)
                                                        // The cover task is queued after the insert, so the
                                                        // row already exists when downloadCover later loads
                                                        // it by id; the path field serves as the cover file
                                                        // name.
                                                        downloadCover(1, subjectId!!, subObj.optString("path"))
                                                        hasUpdated = true
                                                    }

                                                    // Worked case: count 6 with 4 pictures stored walks
                                                    // the subject's pics array and inserts each number
                                                    // that existsNum does not report and that has an
                                                    // entry in pics. Equal counts skip the walk
                                                    // entirely.
                                                    if (subjectRepository.countPicturesInSubject(subjectId!!) != subObj.optInt("count", 6)) {
                                                        val subPics = subObj.optJSONArray("pics")
                                                        if (subPics != null) {
                                                            for (j in 0 until subPics.length()) {
                                                                // A non-integer entry is skipped with continue
                                                                // rather than ending the walk.
                                                                val num = try {
                                                                    subPics.getInt(j)
                                                                } catch (e: Exception) {
                                                                    continue
                                                                }
                                                                if (!pictureRepository.existsNum(num)) {
                                                                    if (pics.opt(num.toString()) != null) {
                                                                        val picObj = pics.optJSONObject(num.toString())
                                                                        // Passing subjectId sets the 0x400 subject flag in
                                                                        // parsePic.
                                                                        val pic = parsePic(num, picObj, subjectId)
                                                                        if (pic != null) {
                                                                            pictureRepository.insertPicture(pic)
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (hasUpdated) {
                                            listener.onSubjectsChanged()
                                        }
                                    }
                                }

                                // The four mark and unmark lists below share one pattern: entries
                                // that getInt rejects are dropped one by one, so [3, true, 7]
                                // becomes [3, 7], and an empty array makes no repository call. For
                                // pictures and for subjects the unmark call runs before the mark
                                // call.
                                if (jsonObject.opt("illegalPics") != null) {
                                    val illegals = jsonObject.getJSONArray("illegalPics")
                                    if (illegals.length() > 0) {
                                        val list = ArrayList<Int>()
                                        for (i in 0 until illegals.length()) {
                                            try {
                                                val n = illegals.getInt(i)
                                                list.add(n)
                                            } catch (ignored: Exception) {
                                            }
                                        }
                                        pictureRepository.unmarkPictures(list)
                                    }
                                }

                                if (jsonObject.opt("legalPics") != null) {
                                    val legals = jsonObject.getJSONArray("legalPics")
                                    if (legals.length() > 0) {
                                        val list = ArrayList<Int>()
                                        for (i in 0 until legals.length()) {
                                            try {
                                                val n = legals.getInt(i)
                                                list.add(n)
                                            } catch (ignored: Exception) {
                                            }
                                        }
                                        pictureRepository.markPictures(list)
                                    }
                                }

                                // Same handling for subject numbers, applied after both picture
                                // lists.
                                if (jsonObject.opt("illegalSubjects") != null) {
                                    val illegals = jsonObject.getJSONArray("illegalSubjects")
                                    if (illegals.length() > 0) {
                                        val list = ArrayList<Int>()
                                        for (i in 0 until illegals.length()) {
                                            try {
                                                val n = illegals.getInt(i)
                                                list.add(n)
                                            } catch (ignored: Exception) {
                                            }
                                        }
                                        subjectRepository.unmarkSubjects(list)
                                    }
                                }

                                if (jsonObject.opt("legalSubjects") != null) {
                                    val legals = jsonObject.getJSONArray("legalSubjects")
                                    if (legals.length() > 0) {
                                        val list = ArrayList<Int>()
                                        for (i in 0 until legals.length()) {
                                            try {
                                                val n = legals.getInt(i)
                                                list.add(n)
                                            } catch (ignored: Exception) {
                                            }
                                        }
                                        subjectRepository.markSubjects(list)
                                    }
                                }

                                // Entries are filtered as above; the boolean from toggleLockState
                                // alone decides whether onChosenChanged fires.
                                if (jsonObject.opt("chosen") != null) {
                                    val chosen = jsonObject.getJSONArray("chosen")
                                    if (chosen.length() > 0) {
                                        val list = ArrayList<Int>()
                                        for (i in 0 until chosen.length()) {
                                            try {
                                                val n = chosen.getInt(i)
                                                list.add(n)
                                            } catch (ignored: Exception) {
                                            }
                                        }
                                        val done = pictureRepository.toggleLockState(list)
                                        if (done) {
                                            listener.onChosenChanged()
                                        }
                                    }
                                }

                                // Runs last, after every list is applied; optInt falls back to the
                                // server version when the file has no version field.
                                PreferenceHelper.putInt(
                                        App.getInstance()!!, "version", jsonObject.optInt("version", server.toInt())
                                )
                            }
                    ))
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }


    /**
     * Queues one task that compares a plain-text remote integer with the train_ai preference and,
     * when the remote one is higher, downloads the training file and applies every data entry
     * after the stored number. Text that does not parse leaves value at 0, which is never above a
     * stored value of 0 or more, so nothing is downloaded then. train_ai is written only when the
     * task reaches its end, so a failed download or read retries the same range on the next call.
     */
    fun fetchTrainingAi() {
        TaskExecutor.executeSecondary(PriorityTask(1, Runnable {
            val url = DrawApi.host("https://model-db.example") + "/config.json"
            var config = DrawApi.getInstance().fetchText(url)
            if (config != null) {
                var value = 0
                try {
                    value = Integer.parseInt(config)
                } catch (ignored: Exception) {
                }
                val current = PreferenceHelper.getInt(App.getInstance()!!, "train_ai", 0)
                if (current < value) {
                    val configDir = File(App.getInstance()?.filesDir, "config")
                    val json = File(configDir, "trainingAi.json")
                    val update = DrawApi.host("https://firebasestorage.googleapis.com") +
                            "/v0/b/model-bucket.example/o/config%2F" +
                            "trainingAi.json?alt=media"
                    val done = DrawApi.getInstance().downloadFile(update, json)
                    if (done) {
                        // A file that cannot be read as JSON ends the task before train_ai is
                        // stored.
                        val jsonObject = JsonLoader.readJsonFile(json)
                        if (jsonObject == null) return@Runnable

                        val data = jsonObject.getJSONObject("data")
                        val trainingRepository = TrainingRepository()
                        var isUpdated = false


                        // Walks version keys from current+1 to value inclusive: with current 3 and
                        // value 5 it reads data["4"] and data["5"]. An entry may be an object,
                        // whose keys are the names, or an array of name strings; missing keys and
                        // other types are skipped. Each unknown name is saved as a new Training
                        // with state 0, and existsByName keeps a name from being added twice.
                        run {
                            var i = current + 1
                            while (i <= value) {
                                val trainingElm = data.opt(i.toString() + "")
                                if (trainingElm != null) {
                                    if (trainingElm is JSONObject) {
                                        val iterator = trainingElm.keys()
                                        while (iterator.hasNext()) {
                                            val type = iterator.next()
                                            if (!trainingRepository.existsByName(type)) {
                                                val training = Training()
                                                training.setState(0)
                                                training.setName(type)
                                                trainingRepository.saveTraining(training)
                                                isUpdated = true
                                            }
                                        }
                                    } else if (trainingElm is JSONArray) {
                                        run {
                                            var j = 0
                                            while (j < trainingElm.length()) {
                                                val type = trainingElm.getString(j)
                                                if (!trainingRepository.existsByName(type)) {
                                                    val training = Training()
                                                    training.setState(0)
                                                    training.setName(trainingElm.getString(j))
                                                    trainingRepository.saveTraining(training)
                                                    isUpdated = true
                                                }
                                                j++
                                            }
                                        }
                                    }
                                }
                                i++
                            }
                        }

                        if (isUpdated) {
                            // show_all_done is raised only when the loop above saved at least one
                            // new Training.
                            PreferenceHelper.putBoolean(App.getInstance()!!, "show_all_done", true)
                        }
                        // Entries that getString rejects are dropped one by one; removed names go
                        // to markHidden first, recovered names to markVisible afterwards.
                        if (jsonObject.opt("removed") != null) {
                            val removedArr = jsonObject.getJSONArray("removed")
                            if (removedArr.length() > 0) {
                                val list = ArrayList<String>()
                                for (i in 0 until removedArr.length()) {
                                    try {
                                        val n = removedArr.getString(i)
                                        list.add(n)
                                    } catch (ignored: Exception) {
                                    }
                                }
                                trainingRepository.markHidden(list)
                            }
                        }

                        if (jsonObject.opt("recovered") != null) {
                            val recovered = jsonObject.getJSONArray("recovered")
                            if (recovered.length() > 0) {
                                val list = ArrayList<String>()
                                for (i in 0 until recovered.length()) {
                                    try {
                                        val n = recovered.getString(i)
                                        list.add(n)
                                    } catch (ignored: Exception) {
                                    }
                                }
                                trainingRepository.markVisible(list)
                            }
                        }
                        if (jsonObject.opt("chosen") != null) {
                            val chosen = jsonObject.getJSONArray("chosen")
                            if (chosen.length() > 0) {
                                val list = ArrayList<String>()
                                for (i in 0 until chosen.length()) {
                                    try {
                                        val n = chosen.getString(i)
                                        list.add(n)
                                    } catch (ignored: Exception) {
                                    }
                                }
                                // When a non-empty chosen list is present, the result of
                                // toggleStateByNames replaces the flag set by the insert loop, and
                                // that value alone decides whether the localized config is
                                // reloaded below.
                                isUpdated = trainingRepository.toggleStateByNames(list)
                            }
                        }

                        if (isUpdated) {
                            SdkInitializer.loadLocalizedConfig(App.getInstance()!!)
                        }
                        // Stored once the download succeeded and the file was read, so the range
                        // up to value is not applied again on later calls.
                        PreferenceHelper.putInt(App.getInstance()!!, "train_ai", value)
                    }
                }
            }
        }))
    }

    /**
     * Builds a Picture from one pics entry, or returns null when content is missing so callers
     * skip that number. Worked flags: type 1 with a subject gives 2 | 0x20 | 0x400 = 0x422; type 0
     * without one gives 4 | 0x20 = 0x24; any type other than 0 or 1 uses 1. visibleDate defaults
     * to 0 and the fifth constructor argument is always null.
     */
    private fun parsePic(id: Int, picObj: JSONObject, subId: Long?): Picture? {
        if (picObj.opt("content") == null) {
            return null
        }
        val content = picObj.getString("content")
        val type = picObj.optInt("type", 0)
        val visibleDate = picObj.optInt("visibleDate", 0)
        // state flags: one bit chosen by type, 0x20 always, 0x400 when tied to a subject
        var states = when (type) {
            0 -> 4
            1 -> 2
            else -> 1
        }
        states = states or 0x20
        if (subId != null) {
            states = states or 0x400
        }
        return Picture(id, content, subId, states, null, visibleDate)
    }

    fun parseSubject(id: Int, sub: JSONObject): Subject {
        return Subject(id,
                1,
                0xFF000000.toInt() or sub.optInt("bgColor", -0x1),
                0xFF000000.toInt() or sub.optInt("btnColor", -0x1),
                0xFF000000.toInt() or sub.optInt("coverColor", -0x1),
                sub.optString("bannerBg", null),
                "gs://" + sub.optString("path"),
                sub.optInt("visibleDate", 0),
                sub.optInt("count", 6))
    }

    /**
     * Queues the download of one cover into the cover folder of the files directory, creating that
     * folder if needed; fileName is used both in the remote path and as the local file name. Only
     * after a successful download is the subject reloaded by id, given the file's absolute path as
     * its cover path and saved; if loadSubject returns null nothing is written.
     */
    private fun downloadCover(priority: Int, subjectId: Long, fileName: String) {
        TaskExecutor.executeSecondary(PriorityTask(priority, Runnable {
            val coverDir = File(App.getInstance()?.filesDir?.absolutePath
                    + File.separator + "cover")
            if (!coverDir.exists()) {
                coverDir.mkdirs()
            }

            val coverFile = File(coverDir, fileName)
            val url = DrawApi.host("https://firebasestorage.googleapis.com") +
                    "/v0/b/content-bucket.example/o/cover_res%2F" +
                    fileName + "?alt=media"
            val done = DrawApi.getInstance().downloadFile(url, coverFile)
            if (done) {
                val subjectRepository = SubjectRepository()
                val subject = subjectRepository.loadSubject(subjectId)
                subject?.setCoverPath(coverFile.absolutePath)
                if (subject != null) {
                    subjectRepository.updateSubject(subject)
                }
            }
        }))
    }

    /**
     * Loads the training on the calling thread, then queues the post; an id with no row does
     * nothing.
     */
    fun uploadItem(id: Long) {
        val training = TrainingRepository().loadTraining(id)
        if (training == null) return
        // Already uploaded items are not sent again. The flag is set only after postDraw
        // succeeds, so a failed post can be repeated.
        if (!training.isUploaded) {
            TaskExecutor.executeSecondary(PriorityTask(0, Runnable {
                // The object loaded above is the one flagged and saved; nothing is written when
                // postDraw returns false.
                if (DrawApi.getInstance().postDraw(training)) {
                    training.setUploaded(true)
                    TrainingRepository().updateTraining(training)
                }
            }))
        }
    }


    /**
     * Sends the training's name through postSkip and hides the row only when that call succeeds,
     * so a failed request leaves it visible. No flag is checked first, so each call sends the name
     * again.
     */
    fun removeItem(id: Long) {
        val training = TrainingRepository().loadTraining(id)
        if (training == null) return
        TaskExecutor.executeSecondary(PriorityTask(0, Runnable {
            if (DrawApi.getInstance().postSkip(training.name)) {
                training.setVisible(false)
                TrainingRepository().updateTraining(training)
            }
        }))
    }

    /**
     * Joins the fetched list with commas, so [cat, dog, sun] becomes "cat,dog,sun", and writes
     * order_word only when that string differs from the stored one. A null or empty list leaves
     * the preference untouched.
     */
    fun syncOrderWords() {
        TaskExecutor.executeSecondary(PriorityTask(1, Runnable {
            val words = DrawApi.getInstance().fetchList()
            if (words != null) {
                if (words.length() > 0) {
                    val builder = StringBuffer()
                    builder.append(words[0])
                    for (i in 1 until words.length()) {
                        builder.append(',').append(words[i])
                    }
                    val orderWords = builder.toString()
                    val current = PreferenceHelper.getString(App.getInstance()!!, "order_word", "")
                    if (current != orderWords) {
                        PreferenceHelper.putString(App.getInstance()!!, "order_word", orderWords)
                    }
                }
            }
        }))
    }

    /**
     * Joins every training name with commas and posts the result through postSkip; clearStateBit4
     * runs only when that call succeeds. With no trainings nothing is sent.
     */
    fun syncChosenList() {
        TaskExecutor.executeSecondary(PriorityTask(0, Runnable {
            val items = TrainingRepository().getNames()
            if (items.size > 0) {
                val builder = StringBuffer()
                builder.append(items[0])
                for (i in 1 until items.size) {
                    builder.append(',').append(items[i])
                }
                val allItems = builder.toString()

                if (DrawApi.getInstance().postSkip(allItems)) {
                    TrainingRepository().clearStateBit4()
                }
            }
        }))
    }
}
