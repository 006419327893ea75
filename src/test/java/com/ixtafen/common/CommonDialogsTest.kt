/*
 * Tests two dialogs shown on a resumed Activity. PrivacyPolicyDialog must call its listener only
 * when Accept is clicked, and Close only dismisses it. FollowDialog stays hidden until
 * sdk_params.json in the files directory holds a follow entry and its link resolves to an
 * activity. It then titles the prompt by the link's type and opens the link on button1, reporting
 * that click to the listener. A link that was used is not offered again.
 */
package com.ixtafen.common

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.learn.draw.sub.R as AppR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CommonDialogsTest {
    /**
     * setup() takes the activity through create, start and resume, so dialogs can attach to its
     * window.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun policyDialogCallsBackOnAcceptOnly() {
        var accepted = 0
        val callback = object : PrivacyPolicyDialog.AcceptListener {
            override fun onAccept() { accepted++ }
        }
        PrivacyPolicyDialog.show(activity, callback)
        // This R is the common module's own (same package), while AppR holds the app's layout and
        // array.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ewc_pp_close).performClick()
        // Close leaves the counter at 0 and dismisses the dialog; the second show checks that
        // Accept counts exactly once.
        assertEquals(0, accepted)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        PrivacyPolicyDialog.show(activity, callback)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ewc_pp_accept).performClick()
        assertEquals(1, accepted)
    }

    @Test
    fun followPromptShowsWhenTheParamIsSetOpensTheLinkAndReportsTheUnlock() {
        val clicks = ArrayList<Int>()
        val listener = View.OnClickListener { clicks.add(it.id) }
        // With no params file yet, show returns false and no dialog is opened.
        assertFalse(FollowDialog.show(activity, AppR.layout.dialog_follow, AppR.array.follow_array, listener))
        val url = "https://social.example/drawing"
        // The follow value is itself a JSON document stored as a string, hence the escaped quotes:
        // one link of type instagram with weight 1.
        File(activity.filesDir, "sdk_params.json").writeText(
            """{"follow": "{\"first_launch\":true,\"follow_ratio\":0,\"urls\":[{\"url\":\"$url\",\"type\":\"instagram\",\"weight\":1}]}"}""")
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The shadow package manager resolves no intents by default; this registers a viewer for
        // the link's VIEW intent before the second show.
        shadowOf(activity.packageManager).addResolveInfoForIntent(view, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "social.example"; name = "Viewer" }
        })
        assertTrue(FollowDialog.show(activity, AppR.layout.dialog_follow, AppR.array.follow_array, listener))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Follow us on Instagram", dialog.findViewById<TextView>(android.R.id.text1).text.toString())
        dialog.findViewById<View>(android.R.id.button1).performClick()
        // nextStartedActivity pops the intent that button1 started; its data must be the
        // configured link.
        assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        // The listener sees exactly one click, from button1.
        assertEquals(listOf(android.R.id.button1), clicks)
        // The link was used: it is not offered again.
        assertFalse(FollowDialog.show(activity, AppR.layout.dialog_follow, AppR.array.follow_array, listener))
    }
}
