/*
 * Checks the dialogs' wiring. Each dialog's buttons report fixed codes to a Selectable listener, a
 * reshown dialog keeps its window flags, the colour picker writes back only on sure, and the
 * subscribe dialog behaves correctly when no billing data has loaded. All dialogs are built on a
 * plain Activity created with Robolectric. The shared listener records every code it receives, and
 * clicks clears that record before each dialog.
 */
package com.learn.draw.sub.dialog

import android.app.Activity
import android.app.Dialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager.LayoutParams
import android.widget.TextView
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.Selectable
import com.learn.draw.sub.export.BillingManager
import com.learn.draw.sub.util.PreferenceHelper
import com.learn.draw.sub.widget.ColorPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogCodesTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val codes = ArrayList<Int>()
    /**
     * Records every code it receives, and returning add's true answers canSelect.
     */
    private val listener = object : Selectable {
        override fun canSelect(position: Int): Boolean = codes.add(position)
    }

    /** Clicks each view of the dialog in turn and returns the codes its listener got. */
    private fun clicks(dialog: Dialog, vararg ids: Int): List<Int> {
        // Cleared first so each call returns only the codes of its own dialog.
        codes.clear()
        ids.forEach { dialog.findViewById<View>(it).performClick() }
        return codes.toList()
    }

    @Test
    fun eachDialogSendsItsButtonsCodes() {
        // Four codes for five clicks: the cancel button of this dialog reports nothing.
        assertEquals(listOf(1, 2, 3, 4), clicks(NewPicDialog(activity).withClickListener(listener),
            R.id.collect, R.id.coloring, R.id.normal_paint_btn, R.id.glow_paint_btn, R.id.cancel))
        val unlock = UnlockDialog(activity).withClickListener(listener)
        // No rewarded video with the SDK stand-in: the video button is off.
        assertFalse(unlock.findViewById<View>(R.id.ad_unlock_btn).isEnabled)
        // Collect sends 7 and subscribe-unlock sends 6, even though the buttons are clicked in the
        // other order. Cancel sends nothing.
        assertEquals(listOf(7, 6), clicks(unlock, R.id.collect, R.id.sub_unlock_btn, R.id.cancel))
        // Continue and the image both send 12, and cancel sends nothing.
        assertEquals(listOf(8, 9, 10, 11, 12, 12), clicks(ContinueDialog(activity).withClickListener(listener),
            R.id.delete, R.id.share, R.id.new_add, R.id.collect, R.id.continue_, R.id.img, R.id.cancel))
        // Only delete reports, with code 13. Keep just closes.
        assertEquals(listOf(13), clicks(DeleteConfirmDialog(activity).withClickListener(listener), R.id.delete, R.id.keep))
        // The three plans and restore send 14 to 17, and cancel adds nothing.
        assertEquals(listOf(14, 15, 16, 17), clicks(SubscribeDialog(activity).withClickListener(listener),
            R.id.sub_week, R.id.sub_month, R.id.sub_year, R.id.recover_purchase, R.id.cancel))
        assertEquals(listOf(18), clicks(RecoverFailedDialog(activity).withClickListener(listener), R.id.feedback, R.id.sure))
        assertEquals(listOf(19, 20), clicks(ShareChooseDialog(activity).withClickListener(listener), R.id.video, R.id.pic))
        // Only the confirm button reports, with code 23.
        assertEquals(listOf(23), clicks(ResetColorDialog(activity).withClickListener(listener), R.id.cancel, R.id.reset_confirm))
        val sticker = StickerUnlockDialog(activity).withClickListener(listener)
        assertFalse(sticker.findViewById<View>(R.id.ad_unlock_btn).isEnabled)
        // With the video button disabled, only subscribe-unlock reports, with code 25.
        assertEquals(listOf(25), clicks(sticker, R.id.sub_unlock_btn, R.id.cancel))
        assertEquals(listOf(26), clicks(RateDialog(activity).withClickListener(listener), R.id.cancel, R.id.rate_comment))
        // Replay sends 28 and Back sends 0, so a zero code is also passed to the listener.
        assertEquals(listOf(28, 0), clicks(TrainingDialog(activity).withClickListener(listener), R.id.replay, R.id.back))
    }

    @Test
    fun aDialogShownAgainStaysFullscreenAndDimmed() {
        val dialog = DeleteConfirmDialog(activity)
        dialog.show()
        dialog.dismiss()
        // The second show must keep the flags set for the first one.
        dialog.show()
        val both = LayoutParams.FLAG_FULLSCREEN or LayoutParams.FLAG_DIM_BEHIND
        // Masking with both flags checks that each is set without depending on any other window
        // flags.
        assertEquals(both, dialog.window!!.attributes.flags and both)
    }

    @Test
    fun colorPickerWritesThePickedColorOnSureOnly() {
        val colors = intArrayOf(1, 2, 3)
        // The picker is given the palette array, the index it edits and the current colour, and it
        // writes its result into colors[index].
        val dialog = ColorPickerDialog(activity).setColors(colors, 1, 0xFF000000.toInt())
        dialog.withClickListener(listener)
        val picker = dialog.findViewById<ColorPicker>(R.id.color_picker)
        // The picker gets a fixed 360 by 360 layout so that touch positions map to known spots.
        picker.layout(0, 0, 360, 360)
        fun touch(x: Float, y: Float) = picker.dispatchTouchEvent(
            MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0))
        // The previous colour swatch (bottom left) closes with 21 and keeps the colour.
        touch(10f, 350f)
        assertEquals(listOf(21), codes)
        // Closing with 21 leaves colors[1] at its old value of 2.
        assertEquals(2, colors[1])
        // The middle of the field at the left edge is pure red.
        touch(0f, 150f)
        // Sure sends 22 and writes the picked red into colors[1].
        dialog.findViewById<View>(R.id.sure).performClick()
        assertEquals(listOf(21, 22), codes)
        assertEquals(0xFFFF0000.toInt(), colors[1])
    }

    @Test
    fun subscribeWithTheBillingStandInShowsNoPriceAndStaysUnpaid() {
        val dialog = SubscribeDialog(activity)
        // With no SKU details loaded, the weekly price shows as three dots.
        assertEquals("3 days free, then ... a week", dialog.findViewById<TextView>(R.id.weekly_sub_title).text.toString())
        assertEquals("Monthly", dialog.findViewById<TextView>(R.id.monthly_title).text.toString())
        // Restoring must report plus as false and never call onPurchased.
        BillingManager.getInstance().restorePurchases(object : BillingManager.PurchaseListener {
            override fun onPurchased(subscribe: Boolean, sku: String?) = throw AssertionError("no purchase")
            override fun onRestored(plus: Boolean) = assertFalse(plus)
            override fun onError(errorMessage: Int) {}
        })
        // Nothing gets unlocked: stickers stay off and the subscribe_user preference stays false.
        assertFalse(AppSettings.isStickerEnabled)
        assertFalse(PreferenceHelper.getBoolean(activity, "subscribe_user", false))
        assertTrue(BillingManager.getInstance().skuDetails.isEmpty())
    }
}
