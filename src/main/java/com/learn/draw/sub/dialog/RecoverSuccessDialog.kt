/*
 * Tells the user that restoring their membership succeeded. It has a single sure button that
 * closes it, with no callback or analytics event.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.learn.draw.sub.R

/**
 * 提示会员恢复成功对话框
 */
class RecoverSuccessDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    init {
        val dialogView = (context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater).inflate(R.layout.dialog_recover_sub_success, null)

        dialogView.findViewById<View>(R.id.sure).setOnClickListener(this)

        val layoutParams = ViewGroup.LayoutParams(
            context.resources.getDimensionPixelSize(R.dimen.dimen_316dp),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        addContentView(dialogView, layoutParams)
    }

    override fun onClick(v: View?) {
        // Every click closes the dialog, since no other action is wired.
        dismiss()
    }
}
