/*
 * Shows a finished artwork's preview with delete, collect, share, new and continue actions. After
 * construction, the chained setters adjust it: setImagePath, hideDeleteButton, setShareVisible and
 * setCollected. Each action logs an analytics event and passes a code to clickListener, if one is
 * set. Delete is 8, share 9, new 10, collect 11, and continue or tapping the image 12. Collect
 * toggles in place and keeps the dialog open. Every other click, including cancel, closes it.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.learn.draw.sub.R
import com.learn.draw.sub.util.PreferenceHelper
import com.umeng.analytics.MobclickAgent

/**
 * 作品完成后进入的选择框
 */

class ContinueDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    private val imageView: ImageView

    private val deleteButton: View
    private val collectButton: View
    private val shareButton: View
    private val newAddButton: View

    init {
        val dialogView =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.dialog_continue_pic, null
            )

        // Cancel has no branch in onClick, so it falls through to dismiss only.
        dialogView.findViewById<View>(R.id.delete).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.collect).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.new_add).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.share).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.cancel).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.continue_).setOnClickListener(this)

        // The same views are looked up again to keep references, so the setters can change their
        // visibility and selection later.
        deleteButton = dialogView.findViewById(R.id.delete)
        collectButton = dialogView.findViewById(R.id.collect)
        shareButton = dialogView.findViewById(R.id.share)
        newAddButton = dialogView.findViewById(R.id.new_add)

        imageView = dialogView.findViewById(R.id.img)
        imageView.setOnClickListener(this)
        val layoutParams = ViewGroup.LayoutParams(
            context.resources.getDimensionPixelSize(R.dimen.dimen_316dp),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        addContentView(dialogView, layoutParams)
    }

    fun setImagePath(path: String): ContinueDialog {
        // BitmapFactory.decodeFile returns null for a missing or undecodable file, which leaves
        // the image empty. It decodes at full size on the calling thread.
        imageView.setImageBitmap(BitmapFactory.decodeFile(path))
        return this
    }

    fun hideDeleteButton(): ContinueDialog {
        // INVISIBLE keeps the button's space, so the remaining buttons do not shift.
        deleteButton.visibility = View.INVISIBLE
        return this
    }

    /**
     * Only hides the button. Passing true leaves its current visibility unchanged rather than
     * showing it again.
     */
    fun setShareVisible(visible: Boolean): ContinueDialog {
        if (visible) {
            return this
        }
        shareButton.visibility = View.GONE
        return this
    }

    /**
     * Null removes the collect button entirely. Otherwise the value sets its selected state, which
     * the collect click toggles.
     */
    fun setCollected(collected: Boolean?): ContinueDialog {
        if (collected == null) {
            collectButton.visibility = View.GONE
            return this
        }
        collectButton.isSelected = collected
        return this
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.delete -> {
                MobclickAgent.onEvent(context, "work_delete")
                clickListener?.canSelect(8)
            }

            R.id.collect -> {
                // The button is toggled before logging, so the event name reflects the new state.
                // The return skips dismiss, so the dialog stays open.
                collectButton.isSelected = !collectButton.isSelected
                MobclickAgent.onEvent(
                    context,
                    if (collectButton.isSelected) "collect_on" else "collect_off"
                )
                clickListener?.canSelect(11)
                return
            }

            R.id.new_add -> {
                MobclickAgent.onEvent(context, "work_new")
                clickListener?.canSelect(10)
            }

            R.id.share -> {
                MobclickAgent.onEvent(context, "work_share")
                clickListener?.canSelect(9)
            }

            // The preview image acts as a second continue button. Only this path sets the
            // preference flag.
            R.id.continue_, R.id.img -> {
                MobclickAgent.onEvent(context, "work_continue")
                clickListener?.canSelect(12)
                //已经点过后就设置不在显示引导提示
                PreferenceHelper.putBoolean(context, "isShowedContinueTip", true)
            }
        }
        dismiss()
    }
}
