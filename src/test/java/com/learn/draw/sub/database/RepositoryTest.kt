/*
 * Round-trips each repository against the app's greenDAO session. Each test writes rows, changes
 * flags or paths, and reads them back through the queries the screens use. The pictures, subjects
 * and trainings tests show which state changes move a row into or out of each list. The works test
 * checks that a stored record file is read back and that deleting a work removes its files. The
 * last test builds a database one schema version old and opens it through DatabaseOpenHelper to
 * run the upgrade.
 */
package com.learn.draw.sub.database

import android.graphics.Color
import com.learn.draw.sub.App
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.data.ChartletData
import com.learn.draw.sub.database.dao.DaoMaster
import com.learn.draw.sub.database.entity.Picture
import com.learn.draw.sub.database.entity.Subject
import com.learn.draw.sub.database.entity.Training
import com.learn.draw.sub.database.entity.Work
import com.learn.draw.sub.database.repository.ColorRepository
import com.learn.draw.sub.database.repository.PictureRepository
import com.learn.draw.sub.database.repository.SubjectRepository
import com.learn.draw.sub.database.repository.TrainingRepository
import com.learn.draw.sub.database.repository.WorkRepository
import org.greenrobot.greendao.database.StandardDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.ObjectOutputStream

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {

    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun pictureStateBitsMatchTheQueries() {
        val repo = PictureRepository()
        // Inserts picture number 500 with a state of 0x22, and the returned id is needed to load
        // it back.
        val id = repo.insertPicture(Picture(500, "<svg/>", null, 0x22, null, 0))!!
        val picture = repo.loadPicture(id)!!
        // A freshly inserted picture has none of the three flags.
        assertFalse(picture.isFree || picture.isUnlocked || picture.isCollected)
        picture.unlock()
        picture.isCollected = true
        picture.filePath = "/svg_500.png"
        repo.updatePicture(picture)
        // The collected picture must now appear in the eraser list, with num 500 as its key.
        val collected = repo.getVisibleEraserPictures().single { it.num == 500 }
        assertTrue(collected.isUnlocked && collected.isCollected)
        // preView shows the filePath that was just set.
        assertEquals("/svg_500.png", collected.preView)
        repo.unmarkPictures(arrayListOf(500))
        // Unmarking takes the picture out of that list again.
        assertTrue(repo.getVisibleEraserPictures().none { it.num == 500 })
    }

    @Test
    fun subjectRoundTrip() {
        val repo = SubjectRepository()
        // Subject number 9 starts with a remote cover path, and its row id is found by that
        // number.
        repo.insertSubject(Subject(9, 1, -1, -1, -1, null, "gs://cover_9.png", 0, 6))
        val subject = repo.loadSubject(repo.findSubjectIdByNum(9)!!)!!
        subject.setCoverPath("/cover/cover_9.png")
        repo.updateSubject(subject)
        // The visible list reports the local cover path set after the insert, keyed by the
        // subject's number.
        assertEquals("/cover/cover_9.png", repo.getVisibleSubjects().single { it.key == 9 }.path)
        repo.unmarkSubjects(arrayListOf(9))
        assertTrue(repo.getVisibleSubjects().none { it.key == 9 })
    }

    @Test
    fun trainingFlagsFollowDrawingUploadAndSkip() {
        val repo = TrainingRepository()
        val cat = Training().apply { name = "cat"; state = 0 }
        val dog = Training().apply { name = "dog"; state = 0 }
        repo.saveTraining(cat)
        repo.saveTraining(dog)
        // Marking the cat dirty makes it the only ready id and the only finished row.
        cat.markDirty()
        repo.updateTraining(cat)
        assertEquals(listOf(cat.id), repo.getReadyIds())
        assertEquals(1, repo.countFinished())
        // Once uploaded, the cat is no longer ready.
        cat.setUploaded(true)
        repo.updateTraining(cat)
        assertTrue(repo.getReadyIds().isEmpty())
        // A skipped word is listed by getNames, but it leaves the visible and pending queries.
        dog.skipped = true
        repo.updateTraining(dog)
        assertEquals(listOf("dog"), repo.getNames())
        assertEquals(listOf("cat"), repo.getVisibleTrainings().map { it.name })
        assertFalse(repo.getPendingIds().contains(dog.id))
        repo.clearStateBit4()
        // clearStateBit4 leaves no names, so the skip bit is what getNames reads.
        assertTrue(repo.getNames().isEmpty())
        // a word saved twice stays one row, so existsByName's unique() finds one
        repo.saveTraining(Training().apply { name = "cat"; state = 0 })
        assertTrue(repo.existsByName("cat"))
    }

    @Test
    fun workRoundTripReadsItsRecordAndDeletesItsFiles() {
        val dir = app.filesDir
        val record = File(dir, "work.record")
        // The record file holds the action list and then the chartlet list, in that order,
        // matching the order in which loadWork reads them back.
        ObjectOutputStream(record.outputStream()).use {
            it.writeObject(arrayListOf(Action(Color.RED, 5)))
            it.writeObject(arrayListOf(ChartletData(1f, 2f, 3, 4L)))
        }
        // Three small files stand for the image, thumbnail and preview paths, so deletion can be
        // checked on disk.
        val files = listOf("image.png", "thumb.png", "preview.png").map { File(dir, it).apply { writeText("png") } }
        val repo = WorkRepository()
        val first = Work(0L, 7L, 100L, files[0].path, files[1].path, record.path, files[2].path, null, null, true)
        val id = repo.saveWork(first)
        // A second work with the same id 7, a later time of 200 and no files.
        repo.saveWork(Work(0L, 7L, 200L, null, null, null, null, null, null, false))
        // The latest work for id 7 is chosen by the larger time.
        assertEquals(200L, repo.findLatestWorkById(7L)!!.time)
        // getAllWorks lists works newest first.
        assertEquals(listOf(200L, 100L), repo.getAllWorks().map { it.time })
        val work = repo.loadWork(id)!!
        assertEquals(Color.RED, work.actions!![0].color)
        assertEquals(3, work.chartlets[0].resIndex)
        repo.deleteWork(work)
        assertNull(repo.loadWork(id))
        // Deleting the work removes its row and all four of its files.
        assertTrue((files + record).none { it.exists() })
    }

    @Test
    fun colorsAreReplacedPerPaletteInOrder() {
        val repo = ColorRepository()
        // Palettes 5 and 6 are kept apart by that number, and each keeps its colours in the given
        // order.
        repo.replaceColors(intArrayOf(Color.RED, Color.GREEN, Color.BLUE), 5)
        repo.replaceColors(intArrayOf(Color.BLACK), 6)
        assertEquals(listOf(Color.RED, Color.GREEN, Color.BLUE), repo.getColorArray(5).toList())
        // Replacing palette 5 swaps all three colours for white and leaves palette 6 alone.
        repo.replaceColors(intArrayOf(Color.WHITE), 5)
        assertEquals(listOf(Color.WHITE), repo.getColorList(5).map { it.color })
        assertEquals(listOf(Color.BLACK), repo.getColorArray(6).toList())
    }

    @Test
    fun upgradeFromThePreviousVersionLeavesWorkingTables() {
        val old = app.openOrCreateDatabase("old.db", 0, null)
        // Creates the current tables in a separate file, so the app's own database is untouched.
        DaoMaster.createAllTables(StandardDatabase(old), false)
        old.execSQL("insert into t_picture (NUM, STATE, VISIBLE_DATE, UNLOCK_STICKER) values (7, 36, 0, 0)")
        old.execSQL("insert into t_training (NAME, STATE, HAS_ERROR) values ('cat', 1, 0)")
        old.execSQL("drop table t_color")
        // Setting the version one below the schema version makes DatabaseOpenHelper run its
        // upgrade on open.
        old.version = DaoMaster.SCHEMA_VERSION - 1
        old.close()
        val session = DaoMaster(DatabaseOpenHelper(app, "old.db").writableDatabase).newSession()
        // After the upgrade the picture row is kept, the training rows are emptied, and the
        // dropped colour table exists again and accepts inserts.
        assertEquals(1, session.pictureDao.count())
        assertEquals(0, session.trainingDao.count())
        session.trainingDao.insert(Training().apply { name = "dog" })
        session.colorDao.insert(com.learn.draw.sub.database.entity.Color2(null, Color.RED, 0))
        assertEquals(1, session.trainingDao.count())
        assertEquals(1, session.colorDao.count())
    }
}
