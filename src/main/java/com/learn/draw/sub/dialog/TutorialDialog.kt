/*
 * Shows a fixed-width tutorial dialog whose title, description, image and Lottie animation are
 * chosen from one of four tutorial constants. Callers pick the content with showStep, which also
 * keeps the button disabled for a per-step delay before enabling it again. The brush step sets
 * firstStep, so the first button press swaps in a new Lottie view and moves on to the area step.
 * Any later press dismisses the dialog, and every press first cancels the running animation.
 */
package com.learn.draw.sub.dialog

import android.animation.ValueAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.learn.draw.sub.R

/**
 * 教程对话框
 */
class TutorialDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    companion object {
        const val TUTORIAL_BRUSH_SETTING = 1
        const val TUTORIAL_AREA_SETTING = 2
        const val TUTORIAL_RULER_SETTING = 3
        const val TUTORIAL_TRANSFER_SETTING = 4
    }

    private var contentLayout: LinearLayout
    private var cancelButton: TextView
    /**
     * Set only by the brush step; it makes the next button press advance to the area step instead
     * of closing the dialog.
     */
    private var firstStep: Boolean = false

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(R.layout.dialog_tutorial, null)
        contentLayout = contentView.findViewById(R.id.content)
        cancelButton = contentView.findViewById(R.id.cancel)
        cancelButton.setOnClickListener(this)
        setCanceledOnTouchOutside(false)
        // The width comes from the dimen_316dp resource, and the height wraps the content.
        addContentView(contentView, ViewGroup.LayoutParams(context.resources.getDimensionPixelSize(R.dimen.dimen_316dp), ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun onClick(v: View?) {
        // The current animation is stopped on both paths, before the view is replaced and before
        // dismissing.
        findViewById<LottieAnimationView>(R.id.lottie_view).cancelAnimation()
        if (firstStep) {
            //第一步切换到第二步
            firstStep = false
            // The new view loops forever and takes the lottie_view id, so showStep's lookup by
            // that id finds it.
            val lottieView = LottieAnimationView(context)
            lottieView.repeatCount = ValueAnimator.INFINITE
            lottieView.id = R.id.lottie_view
            lottieView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, context.resources.getDimensionPixelSize(R.dimen.tutorial_lottie_height))
            // Swaps the first child of the content layout for the new animation view at the same
            // position.
            contentLayout.removeViewAt(0)
            contentLayout.addView(lottieView, 0)
            cancelButton.isEnabled = false
            showStep(TUTORIAL_AREA_SETTING)
        } else {
            dismiss()
        }
    }

    /**
     * Fills the dialog for the given tutorial constant and returns this, so it can be chained
     * after construction.
     */
    fun showStep(position: Int): TutorialDialog {
        cancelButton.isEnabled = false
        // Button lockout in milliseconds; for example, TUTORIAL_RULER_SETTING keeps the button
        // disabled for 7100 ms, and an unknown value keeps it disabled for only 1 ms.
        var delay = when (position) {
            TUTORIAL_BRUSH_SETTING -> 4300L
            TUTORIAL_AREA_SETTING -> 3000L
            TUTORIAL_RULER_SETTING -> 7100L
            TUTORIAL_TRANSFER_SETTING -> 3100L
            else -> 1L
        }
        // Posted on the button itself, so it is enabled again on the UI thread once the delay has
        // passed.
        cancelButton.postDelayed(Runnable { cancelButton.isEnabled = true }, delay)

        val image: Int
        val title: Int
        val description: Int
        val lottie: String
        when (position) {
            TUTORIAL_BRUSH_SETTING -> {
                title = R.string.tutorial_adjust_canvas
                image = R.drawable.tutorial_adjust
                description = R.string.tutorial_adjust_canvas_desc1
                lottie = "lottie/adjust.json"
                // The brush step shows the second description item and relabels the button as
                // next, which starts the two-step flow.
                val itemDesc2 = contentLayout.findViewById<View>(R.id.item_desc2)
                itemDesc2.visibility = View.VISIBLE
                cancelButton.setText(R.string.tutorial_next)
                firstStep = true
            }
            TUTORIAL_AREA_SETTING -> {
                title = R.string.tutorial_area_ctrl
                image = R.drawable.tutorial_area_ctrl
                description = R.string.tutorial_area_ctrl_desc
                lottie = "lottie/area_ctrl.json"
                val itemDesc2 = contentLayout.findViewById<View>(R.id.item_desc2)
                // INVISIBLE hides the second item but keeps its space in the layout.
                itemDesc2.visibility = View.INVISIBLE
                cancelButton.setText(R.string.tutorial_close)
            }
            // The ruler and else branches leave item_desc2 visibility, the button text and
            // firstStep as they are.
            TUTORIAL_RULER_SETTING -> {
                title = R.string.tutorial_ruler
                image = R.drawable.tutorial_ruler
                description = R.string.tutorial_ruler_desc
                lottie = "lottie/ruler.json"
            }
            else -> {
                title = R.string.tutorial_sticker
                image = R.drawable.tutorial_wand
                description = R.string.tutorial_sticker_desc
                lottie = "lottie/wand.json"
            }
        }
        val itemTitle = contentLayout.findViewById<TextView>(R.id.item_title)
        itemTitle.setText(title)
        val itemDesc = contentLayout.findViewById<TextView>(R.id.item_desc)
        itemDesc.setText(description)
        val itemImage = contentLayout.findViewById<ImageView>(R.id.item_img)
        itemImage.setImageResource(image)
        // Looked up by id on each call, so after onClick replaces the view this finds the new one.
        val lottieView = contentLayout.findViewById<LottieAnimationView>(R.id.lottie_view)
        // The string is an asset path; playAnimation starts it right away.
        lottieView.setAnimation(lottie)
        lottieView.playAnimation()

        return this
    }

}
