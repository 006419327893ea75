/*
 * Reports that restoring a subscription failed. The feedback button passes code 18 to
 * clickListener, if one is set. The sure button only closes. Either button closes the dialog.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.learn.draw.sub.R

/**
 * Recover恢复失败
 */
class RecoverFailedDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    init {
        val dialogView = (context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater).inflate(R.layout.dialog_recover_sub_failed, null)

        dialogView.findViewById<View>(R.id.feedback).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.sure).setOnClickListener(this)

        val layoutParams = ViewGroup.LayoutParams(
            context.resources.getDimensionPixelSize(R.dimen.dimen_316dp),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        addContentView(dialogView, layoutParams)
    }

    override fun onClick(v: View?) {
        if (v != null && v.id == R.id.feedback) {
            //这里只返回点击意向，对应的反馈操作在外部处理
            clickListener?.canSelect(18)
        }
        dismiss()
    }
}
