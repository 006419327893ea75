/*
 * Offers choices for starting work on a picture: coloring, a normal draft or a glow draft. It also
 * has a collect toggle. The preview comes from either loadImage or loadPicture, and setCollected
 * sets or hides the collect button. Clicks log analytics events and pass codes to clickListener,
 * if one is set: collect 1, coloring 2, normal 3 and glow 4. Collect keeps the dialog open, while
 * every other click, cancel included, closes it.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.learn.draw.sub.R
import com.learn.draw.sub.database.entity.Picture
import com.learn.draw.sub.util.ImageLoader
import com.umeng.analytics.MobclickAgent

/**
 * 新创作品弹出的选择框
 */

class NewPicDialog(context: Context) : BaseDialog(context), View.OnClickListener {
    private val imageView: ImageView

    private val collectButton: View

    init {
        val dialogView =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.dialog_new_pic,
                null
            )

        dialogView.findViewById<View>(R.id.collect).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.normal_paint_btn).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.glow_paint_btn).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.coloring).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.cancel).setOnClickListener(this)


        val normalText: View = dialogView.findViewById(R.id.normal_text)
        val glowText: View = dialogView.findViewById(R.id.glow_text)
        dialogView.findViewById<View>(R.id.coloring_text)
        //获取正常草稿与发光草稿中按钮的实际大小
        normalText.measure(0, 0)
        glowText.measure(0, 0)
        //取两个宽度中的最大值
        val width = Math.max(normalText.measuredWidth, glowText.measuredWidth)

        //两个文字区域设为相同宽度
        normalText.layoutParams.width = width
        glowText.layoutParams.width = width

        collectButton = dialogView.findViewById(R.id.collect)

        imageView = dialogView.findViewById(R.id.img)
        val layoutParams = ViewGroup.LayoutParams(
            context.resources.getDimensionPixelSize(R.dimen.dimen_316dp),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        addContentView(dialogView, layoutParams)
    }

    /**
     * Uses the bitmap ImageLoader already returns for the path when there is one. Otherwise it
     * hands the path and view to display to fill in.
     */
    fun loadImage(path: String): NewPicDialog {
        val imageLoader = ImageLoader.getInstance()
        val bitmap: Bitmap? = imageLoader.getBitmap(path)
        if (bitmap == null) {
            imageLoader.display(path, imageView)
        } else {
            imageView.setImageBitmap(bitmap)
        }
        return this
    }

    /**
     * Delegates entirely to ImageLoader, which is given the picture, target view and path.
     */
    fun loadPicture(pic: Picture, path: String): NewPicDialog {
        ImageLoader.getInstance().loadPictureCover(pic, imageView, path)
        return this
    }

    /**
     * Null removes the collect button. Otherwise the value seeds the selected state that onClick
     * toggles.
     */
    fun setCollected(collected: Boolean?): NewPicDialog {
        if (collected == null) {
            collectButton.visibility = View.GONE
            return this
        }
        collectButton.isSelected = collected
        return this
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.collect -> {
                // Flips the selection and logs the matching on or off event. The return below
                // skips dismiss.
                if (collectButton.isSelected) {
                    collectButton.isSelected = false
                    MobclickAgent.onEvent(context, "collect_off")
                } else {
                    collectButton.isSelected = true
                    MobclickAgent.onEvent(context, "collect_on")
                }
                clickListener?.canSelect(1)
                return
            }
            R.id.coloring -> {
                MobclickAgent.onEvent(context, "new_coloring")
                clickListener?.canSelect(2)
            }
            R.id.normal_paint_btn -> {
                MobclickAgent.onEvent(context, "new_normal")
                clickListener?.canSelect(3)
            }
            R.id.glow_paint_btn -> {
                MobclickAgent.onEvent(context, "new_glow")
                clickListener?.canSelect(4)
            }
        }
        dismiss()
    }
}
