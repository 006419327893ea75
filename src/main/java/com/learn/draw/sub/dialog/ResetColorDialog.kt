/*
 * Confirmation dialog for restoring the default palettes. When confirmed, it overwrites the stored
 * line colors and coloring colors with the values from two color array resources, then passes code
 * 23 to the click listener. Confirm and cancel each log their own analytics event, and any click
 * closes the dialog.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.learn.draw.sub.R
import com.learn.draw.sub.database.repository.ColorRepository
import com.umeng.analytics.MobclickAgent

class ResetColorDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    init {
        val contentView =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.dialog_reset_color,
                null
            )
        contentView.findViewById<View>(R.id.cancel).setOnClickListener(this)
        contentView.findViewById<View>(R.id.reset_confirm).setOnClickListener(this)
        // The content is fixed to the dimen_316dp width, and its height wraps the inflated layout.
        addContentView(
            contentView, ViewGroup.LayoutParams(
                context.resources.getDimensionPixelSize(R.dimen.dimen_316dp),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.reset_confirm -> {
                MobclickAgent.onEvent(context, "reset_color_sure")
                // Each array entry is resolved through the TypedArray, and an entry that is not a
                // color falls back to black. The array is recycled once it has been copied into a
                // plain IntArray.
                val lineColors = context.resources.obtainTypedArray(R.array.lightLineColors)
                val colorInts = IntArray(lineColors.length())
                for (itr in 0 until lineColors.length())
                    colorInts[itr] = lineColors.getColor(itr, Color.BLACK)
                lineColors.recycle()
                // Each call uses its own repository instance and replaces only the colors of the
                // type it is given, so line and coloring palettes are written separately.
                ColorRepository().replaceColors(colorInts, ColorRepository.lineColorType)

                val coloringColors =
                    context.resources.obtainTypedArray(R.array.lightColoringColors)
                val coloringColorInts = IntArray(coloringColors.length())
                for (itr in 0 until coloringColors.length())
                    coloringColorInts[itr] = coloringColors.getColor(itr, Color.BLACK)
                coloringColors.recycle()
                ColorRepository().replaceColors(coloringColorInts, ColorRepository.coloringColorType)
                // The listener hears about the reset only after both palettes have been replaced,
                // and only on confirm.
                clickListener?.canSelect(23)
            }
            R.id.cancel -> MobclickAgent.onEvent(context, "reset_color_cancel")
        }
        // Every click reaches this line, so cancel also closes the dialog.
        dismiss()
    }
}
