/*
 * Dialog with no buttons that shows a completion layout and then closes itself on a two-second
 * timer.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.ViewGroup
import com.learn.draw.sub.R

class ShareCompleteDialog(context: Context) : CallbackDialog(context) {

    init {
        val contentView =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.dialog_share_complete,
                null
            )
        addContentView(contentView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Closes itself two seconds after being created
        Handler().postDelayed({
            // The timer starts in the constructor rather than at show. The isShowing check skips
            // the dismiss if the dialog was never shown or is already closed.
            if (isShowing)
                dismiss()
        }, 2000)
    }
}
