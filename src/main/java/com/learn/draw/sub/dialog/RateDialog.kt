/*
 * Asks the user to rate the app, with wording that depends on a counter stored under "rate_times".
 * Rate comment logs an event, stores 100 in the counter and passes code 26 to clickListener, if
 * one is set. Cancel only closes. Touching outside does not close it.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.learn.draw.sub.R
import com.learn.draw.sub.util.PreferenceHelper
import com.umeng.analytics.MobclickAgent

/**
 * 评价对话框
 */

class RateDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    init {
        val dialogView =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.dialog_rate, null
            )

        dialogView.findViewById<View>(R.id.rate_comment).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.cancel).setOnClickListener(this)
        // The counter is updated during construction, so building the dialog counts even if it is
        // never shown. For example, the first build goes 0 to 1 and shows the congratulation text.
        // A build after rating goes 100 to 101 and shows the thanks text.
        var times = PreferenceHelper.getInt(context, "rate_times", 0)
        times++
        PreferenceHelper.putInt(context, "rate_times", times)
        if (times == 1) {
            dialogView.findViewById<TextView>(R.id.title).setText(R.string.rate_congratulation)
            dialogView.findViewById<TextView>(R.id.msg).setText(R.string.rate_fir_msg)
        } else {
            dialogView.findViewById<TextView>(R.id.title).setText(R.string.rate_thanks)
            dialogView.findViewById<TextView>(R.id.msg).setText(R.string.rate_msg)
        }

        setCanceledOnTouchOutside(false)
        val layoutParams = ViewGroup.LayoutParams(
            context.resources.getDimensionPixelSize(R.dimen.dimen_316dp),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        addContentView(dialogView, layoutParams)
    }

    override fun onClick(v: View?) {
        if (v != null && v.id == R.id.rate_comment) {
            PreferenceHelper.putInt(context, "rate_times", 100)
            MobclickAgent.onEvent(context, "rate_comment")
            clickListener?.canSelect(26)
        }
        dismiss()
    }
}
