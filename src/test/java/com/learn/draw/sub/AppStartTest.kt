/*
 * Checks what a fresh start of the App application leaves behind. The main-process setup has run
 * and the bundled database is copied to databases/drawAI, where the repositories read its fixed
 * content. The second test shows that loading the localized config fills AppSettings' string maps
 * and writes trainingAi.json into files/config.
 */
package com.learn.draw.sub

import org.robolectric.RuntimeEnvironment
import com.learn.draw.sub.database.repository.ColorRepository
import com.learn.draw.sub.database.repository.PictureRepository
import com.learn.draw.sub.database.repository.SubjectRepository
import com.learn.draw.sub.util.SdkInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * The cast holds because Robolectric creates the Application class named in the manifest.
     */
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun freshInstallCopiesAndOpensTheBundledDatabase() {
        assertSame(app, App.instance)
        assertNotNull(app.adDispatcher) // the main-process setup ran
        assertTrue(File(app.filesDir.parentFile, "databases/drawAI").isFile)
        // These numbers come from the bundled database: visible pictures in the order 3, 2, 1, and
        // picture 4 among the special ones.
        assertEquals(listOf(3, 2, 1), PictureRepository().getVisiblePictures().map { it.num })
        assertEquals(listOf(4), PictureRepository().getSpecialPictures().map { it.num })
        val subject = SubjectRepository().getVisibleSubjects().single()
        assertEquals("local://subject_1.png", subject.path)
        // The single visible subject holds pictures 101 to 104 in that order.
        assertEquals(listOf(101, 102, 103, 104), PictureRepository().getPicturesBySubject(subject.id).map { it.num })
        assertEquals(3, ColorRepository().getColorArray(0).size)
    }

    @Test
    fun localizedTextsLoadFromTheAssets() {
        // Called directly, so the test does not depend on the startup having loaded it.
        SdkInitializer.loadLocalizedConfig(app)
        assertEquals("Shapes", AppSettings.stringArrayMap!![1]!![0])
        assertEquals("Cat", AppSettings.stringMap!!["cat"])
        assertTrue(File(app.filesDir, "config/trainingAi.json").isFile)
    }
}
