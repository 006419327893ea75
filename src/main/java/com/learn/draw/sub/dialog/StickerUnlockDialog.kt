/*
 * Offers two ways to unlock a sticker, a rewarded video or a subscription, plus a cancel button.
 * Each unlock click logs an analytics event and passes a numeric code to the Selectable listener,
 * if one is set. Every click, cancel included, then dismisses the dialog.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.ew.sdk.SDKAgent
import com.learn.draw.sub.R
import com.umeng.analytics.MobclickAgent

class StickerUnlockDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    init {
        val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val content = inflater.inflate(R.layout.dialog_ad_unlock_sticker, null)
        content.findViewById<View>(R.id.ad_unlock_btn).setOnClickListener(this)
        content.findViewById<View>(R.id.sub_unlock_btn).setOnClickListener(this)
        content.findViewById<View>(R.id.cancel).setOnClickListener(this)
        // With no video available for the "main" placement, the ad button and its first two
        // children are disabled so the whole button looks and behaves as unavailable.
        if (!SDKAgent.hasVideo("main")) {
            content.findViewById<LinearLayout>(R.id.ad_unlock_btn).isEnabled = false
            content.findViewById<LinearLayout>(R.id.ad_unlock_btn).getChildAt(0).isEnabled = false
            content.findViewById<LinearLayout>(R.id.ad_unlock_btn).getChildAt(1).isEnabled = false
        }
        addContentView(content, ViewGroup.LayoutParams(context.resources.getDimensionPixelSize(R.dimen.dimen_316dp), ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ad_unlock_btn -> {
                MobclickAgent.onEvent(context, "video_ad_sticker_unlock")
                // The listener tells the two unlock paths apart only by these codes, 24 and 25;
                // cancel sends no code and logs no event.
                clickListener?.canSelect(24)
            }
            R.id.sub_unlock_btn -> {
                MobclickAgent.onEvent(context, "video_sub_sticker_unlock")
                clickListener?.canSelect(25)
            }
        }
        dismiss()
    }

}
