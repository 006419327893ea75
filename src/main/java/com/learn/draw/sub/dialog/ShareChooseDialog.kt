/*
 * Dialog offering two share formats. Tapping either choice logs an analytics event, passes code 19
 * (video) or 20 (picture) to the click listener, and then closes the dialog.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.learn.draw.sub.R
import com.umeng.analytics.MobclickAgent

class ShareChooseDialog(context: Context) : CallbackDialog(context), View.OnClickListener {

    init {
        val contentView =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.dialog_share_choose,
                null
            )
        contentView.findViewById<View>(R.id.video).setOnClickListener(this)
        contentView.findViewById<View>(R.id.pic).setOnClickListener(this)
        // Both dimensions wrap the layout, unlike the dialogs here that use a fixed width.
        addContentView(contentView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.video -> {
                MobclickAgent.onEvent(context, "share_video")
                clickListener?.canSelect(19)
            }
            R.id.pic -> {
                MobclickAgent.onEvent(context, "share_img")
                clickListener?.canSelect(20)
            }
        }
        // The listener runs before the dismiss, and a click on any other view only dismisses.
        dismiss()
    }
}
