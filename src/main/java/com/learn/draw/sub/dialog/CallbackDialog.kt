/*
 * Offers the same chaining and full-screen setup as BaseDialog, and also accepts a show listener.
 * Its show clears the dim-behind flag instead of setting it, so the 0.7 dimAmount set alongside
 * has no visible effect.
 */
package com.learn.draw.sub.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.Selectable

open class CallbackDialog(context: Context) : Dialog(context, R.style.Dialog) {
    protected var clickListener: Selectable? = null
        private set

    private fun hideStatusBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return
        }
        window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        hideStatusBar()
        super.onCreate(savedInstanceState)
    }

    fun withClickListener(clickListener: Selectable): CallbackDialog {
        this.clickListener = clickListener
        return this
    }

    fun withShowListener(listener: DialogInterface.OnShowListener?): CallbackDialog {
        // Dialog keeps a single show listener, so this replaces any listener set before.
        super.setOnShowListener(listener)
        return this
    }

    fun withDismissListener(listener: DialogInterface.OnDismissListener?): CallbackDialog {
        super.setOnDismissListener(listener)
        return this
    }

    override fun show() {
        window!!.decorView.setPadding(0, 0, 0, 0)
        val lp = window!!.attributes
        // AND with the inverted constant clears only the dim bit and leaves every other window
        // flag as it was.
        lp.flags = lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
        lp.dimAmount = 0.7f
        window!!.attributes = lp
        super.show()
    }
}
