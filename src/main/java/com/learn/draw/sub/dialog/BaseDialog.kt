/*
 * Base for full-screen dialogs that dim the screen behind them. Subclasses inflate their content
 * in their own init blocks and report button choices through the Selectable set by
 * withClickListener. The with-methods return the dialog, so setup can be chained before show.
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

open class BaseDialog(context: Context) : Dialog(context, R.style.Dialog) {
    protected var clickListener: Selectable? = null
        private set

    private fun hideStatusBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return
        }
        // This is applied before super.onCreate, so the dialog's window covers the status bar.
        // Below KitKat the window keeps its default flags.
        window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        hideStatusBar()
        super.onCreate(savedInstanceState)
    }

    fun withClickListener(clickListener: Selectable): BaseDialog {
        this.clickListener = clickListener
        return this
    }

    fun withDismissListener(listener: DialogInterface.OnDismissListener?): BaseDialog {
        super.setOnDismissListener(listener)
        return this
    }

    override fun show() {
        window!!.decorView.setPadding(0, 0, 0, 0)
        val lp = window!!.attributes
        // OR adds the dim flag while keeping the other window flags, including fullscreen, and
        // dimAmount 0.7 darkens what lies behind.
        lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        lp.dimAmount = 0.7f
        window!!.attributes = lp
        super.show()
    }
}
