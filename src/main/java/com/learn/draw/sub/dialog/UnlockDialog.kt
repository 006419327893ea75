/*
 * Offers to unlock a picture by rewarded video or subscription, shows its preview, and lets the
 * user toggle it as collected. Button clicks log an analytics event and send a numeric code to the
 * Selectable listener. The collect toggle keeps the dialog open, while every other button closes
 * it. Callers chain loadImage or loadPicture, and setCollected, after construction and before
 * show, to fill the preview and set the toggle's starting state.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.ew.sdk.SDKAgent
import com.learn.draw.sub.R
import com.learn.draw.sub.database.entity.Picture
import com.learn.draw.sub.util.ImageLoader
import com.umeng.analytics.MobclickAgent

class UnlockDialog(context: Context) : BaseDialog(context), View.OnClickListener {
    private val image: ImageView
    private val collectButton: View

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val content = inflater.inflate(R.layout.dialog_ad_unlock, null)
        content.findViewById<View>(R.id.ad_unlock_btn).setOnClickListener(this)
        content.findViewById<View>(R.id.sub_unlock_btn).setOnClickListener(this)
        content.findViewById<View>(R.id.collect).setOnClickListener(this)
        content.findViewById<View>(R.id.cancel).setOnClickListener(this)
        // Without a video for the "main" placement, the ad button and its first two children are
        // disabled together so the button renders as unavailable.
        if (!SDKAgent.hasVideo("main")) {
            content.findViewById<LinearLayout>(R.id.ad_unlock_btn).isEnabled = false
            content.findViewById<LinearLayout>(R.id.ad_unlock_btn).getChildAt(0).isEnabled = false
            content.findViewById<LinearLayout>(R.id.ad_unlock_btn).getChildAt(1).isEnabled = false
        }
        addContentView(content, ViewGroup.LayoutParams(context.resources.getDimensionPixelSize(R.dimen.dimen_316dp), ViewGroup.LayoutParams.WRAP_CONTENT))

        image = content.findViewById(R.id.img)
        collectButton = content.findViewById(R.id.collect)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.collect -> {
                // The view's selected flag is the only record of the toggle here, and code 7 is
                // sent for both directions, so the listener cannot learn the new state from the
                // code.
                if (collectButton.isSelected) {
                    collectButton.isSelected = false
                    MobclickAgent.onEvent(context, "collect_off")
                } else {
                    collectButton.isSelected = true
                    MobclickAgent.onEvent(context, "collect_on")
                }
                clickListener?.canSelect(7)
                // Toggling the collection keeps the dialog open
                return
            }
            R.id.ad_unlock_btn -> {
                MobclickAgent.onEvent(context, "video_ad_unlock")
                // Codes 5 and 6 distinguish the video and subscription paths; cancel sends nothing
                // and only reaches dismiss below.
                clickListener?.canSelect(5)
            }
            R.id.sub_unlock_btn -> {
                MobclickAgent.onEvent(context, "video_sub_unlock")
                clickListener?.canSelect(6)
            }
        }
        dismiss()
    }

    fun loadImage(path: String): UnlockDialog {
        val imageLoader = ImageLoader.getInstance()

        // A bitmap already in the loader is shown at once; otherwise the path and the ImageView
        // are handed to the loader's display call.
        val bitmap = imageLoader.getBitmap(path)
        if (bitmap == null) {
            imageLoader.display(path, image)
        } else {
            image.setImageBitmap(bitmap)
        }

        return this
    }

    fun setCollected(collected: Boolean?): UnlockDialog {
        // Null hides the toggle with GONE, so it takes no space in the layout; true or false sets
        // its selected state.
        if (collected == null) {
            collectButton.visibility = View.GONE
        } else {
            collectButton.isSelected = collected
        }
        return this
    }

    fun loadPicture(pic: Picture, path: String): UnlockDialog {
        // The loader is given the picture, the preview view and the path, and fills the preview
        // itself.
        ImageLoader.getInstance().loadPictureCover(pic, image, path)
        return this
    }
}
