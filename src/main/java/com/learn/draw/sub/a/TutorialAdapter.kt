package com.learn.draw.sub.a

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.learn.draw.sub.R

class TutorialAdapter(private val inflater: LayoutInflater) : PagerAdapter() {

    /**
     * One slot per page, indexed by position. A slot stays null until that page has been
     * instantiated.
     */
    private val animationViews = arrayOfNulls<LottieAnimationView>(4)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = inflater.inflate(R.layout.item_tutorial, container, false)
        // Reset desc2 and desc margin
        val paramsDesc2 = itemView.findViewById<View>(R.id.item_desc2).layoutParams
        val paramsDesc = itemView.findViewById<View>(R.id.item_desc).layoutParams
        // Both descriptions get 28dp left and right margins with zero top and bottom. The casts
        // require the parent of both views to be a LinearLayout.
        if (paramsDesc2 != null && paramsDesc != null) {
            val margin = itemView.resources.getDimensionPixelSize(R.dimen.dimen_28dp)
            val marginDesc2 = paramsDesc2 as LinearLayout.LayoutParams
            marginDesc2.setMargins(margin, 0, margin, 0)
            val marginDesc = paramsDesc as LinearLayout.LayoutParams
            marginDesc.setMargins(margin, 0, margin, 0)
        }

        // The lottie, title and description arrays and the image `when` are all indexed by
        // position. They must keep the same order and length as getCount (4); a larger position
        // would throw ArrayIndexOutOfBoundsException.
        val lotties = arrayOf("lottie/adjust.json", "lottie/ruler.json", "lottie/area_ctrl.json", "lottie/wand.json")
        // Title
        val titleStrings = intArrayOf(R.string.tutorial_adjust_canvas, R.string.tutorial_ruler, R.string.tutorial_area_ctrl, R.string.tutorial_sticker)
        itemView.findViewById<TextView>(R.id.item_title).setText(titleStrings[position])
        // Description
        val desc1Strings = intArrayOf(R.string.tutorial_adjust_canvas_desc1, R.string.tutorial_ruler_desc, R.string.tutorial_area_ctrl_desc, R.string.tutorial_sticker_desc)
        itemView.findViewById<TextView>(R.id.item_desc).setText(desc1Strings[position])
        // Image
        val imageView = itemView.findViewById<ImageView>(R.id.item_img)
        when (position) {
            0 -> imageView.setImageResource(R.drawable.tutorial_adjust)
            1 -> imageView.setImageResource(R.drawable.tutorial_ruler)
            2 -> imageView.setImageResource(R.drawable.tutorial_area_ctrl)
            3 -> imageView.setImageResource(R.drawable.tutorial_wand)
        }

        // Only the first page shows the second description
        if (position == 0) {
            // Other pages keep the visibility set in the layout.
            itemView.findViewById<View>(R.id.item_desc2).visibility = View.VISIBLE
        }
        // Lottie animation view
        val animationView = itemView.findViewById<LottieAnimationView>(R.id.lottie_view)
        animationView.setAnimation(lotties[position])
        animationViews[position] = animationView
        // Only page 0 calls playAnimation() when created; the other pages get it through
        // updateAnimations.
        if (position == 0) { // First animation autoplay
            animationView.playAnimation()
        }
        container.addView(itemView)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val itemView = obj as View
        val animationView = itemView.findViewById<LottieAnimationView>(R.id.lottie_view)
        // cancelAnimation() is called on the page's animation view before the page is removed
        // from the container.
        animationView.cancelAnimation()
        container.removeView(itemView)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view itself as its key, so comparing with the view is
        // enough.
        return view == obj
    }

    /**
    * Update animation and view
    */
    fun updateAnimations(position: Int) {
        // For the given position, playAnimation() is called only when isAnimating is false. For
        // every other page, cancelAnimation() is called only when it is true. Slots that are still
        // null are skipped.
        for (i in 0 until count) {
            if (i == position) {
                val animationView = animationViews[i]
                if (animationView != null && !animationView.isAnimating) {
                    animationView.playAnimation()
                }
            } else {
                val animationView = animationViews[i]
                if (animationView != null && animationView.isAnimating) {
                    animationView.cancelAnimation()
                }
            }
        }
    }

    override fun getCount(): Int {
        // Fixed at 4 to match the sizes of the per-page arrays and animationViews.
        return 4
    }
}
