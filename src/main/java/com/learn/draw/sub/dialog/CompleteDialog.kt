/*
 * Shows a content-sized completion notice that closes itself about two seconds after it is
 * constructed.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.ViewGroup
import com.learn.draw.sub.R

/**
 * 作品完成提示框
 */

class CompleteDialog(context: Context) : BaseDialog(context) {
    init {
        addContentView(
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.dialog_complete, null
            ),
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        // The delay counts from construction, not from show(). Handler() binds to the constructing
        // thread's Looper, so the dialog must be built on a thread that has one. isShowing skips
        // dismissing a dialog that is already closed.
        Handler().postDelayed({
            if (isShowing) {
                dismiss()
            }
        }, 2000)
    }
}
