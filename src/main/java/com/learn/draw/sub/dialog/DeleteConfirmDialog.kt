/*
 * Asks the user to confirm deleting an artwork. Delete logs an event and passes code 13 to
 * clickListener, if one is set. Keep logs a different event and passes nothing. Either button
 * closes the dialog.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.learn.draw.sub.R
import com.umeng.analytics.MobclickAgent

/**
 * 作品删除确认框
 */

class DeleteConfirmDialog(context: Context) : BaseDialog(context), View.OnClickListener {
    init {
        val dialogView =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.dialog_delete_confirm, null
            )
        dialogView.findViewById<View>(R.id.delete).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.keep).setOnClickListener(this)
        val layoutParams = ViewGroup.LayoutParams(
            context.resources.getDimensionPixelSize(R.dimen.dimen_316dp),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        addContentView(dialogView, layoutParams)
    }

    override fun onClick(v: View?) {
        // Any click other than delete is treated as keep, including a null view.
        if (v != null && v.id == R.id.delete) {
            MobclickAgent.onEvent(context, "work_delete_confirm")
            clickListener?.canSelect(13)
        } else {
            MobclickAgent.onEvent(context, "work_delete_keep")
        }
        dismiss()
    }
}
