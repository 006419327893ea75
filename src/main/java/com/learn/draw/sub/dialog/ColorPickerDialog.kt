/*
 * Shows a color picker in a dialog that edits one slot of a caller-supplied color array. Call
 * setColors before showing: it stores the array, slot index and default color, and seeds the
 * picker with both. The picker reports each change through onColorChanged into currentColor. The
 * sure button writes currentColor back into the array slot and reports code 22. Picking the
 * previous color reports code 21 and writes nothing. Both paths close the dialog.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.ColorPickListener
import com.learn.draw.sub.widget.ColorPicker
import com.umeng.analytics.MobclickAgent

class ColorPickerDialog(context: Context) : BaseDialog(context),
    View.OnClickListener, ColorPickListener {

    private val colorPicker: ColorPicker

    init {
        val dialogView =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.dialog_color_picker, null)

        colorPicker = dialogView.findViewById(R.id.color_picker)
        colorPicker.setIndicatorCircleOnly(true)
        colorPicker.setListener(this)

        dialogView.findViewById<View>(R.id.sure).setOnClickListener(this)
        val layoutParams = ViewGroup.LayoutParams(
            context.resources.getDimensionPixelSize(R.dimen.dimen_316dp),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        addContentView(dialogView, layoutParams)
    }

    /**
     * This is the caller's own array, not a copy, so the write in onClick changes the caller's
     * data directly.
     */
    private var colors: IntArray? = null
    private var colorIndex: Int = 0
    private var defaultColor: Int = Color.BLACK
    private var currentColor: Int = 0

    /**
     * When colors is non-null, index must lie inside it, or the lookup below throws. With null
     * colors the picker starts at 0 and sure writes nothing. Returns this so calls can be chained.
     */
    fun setColors(colors: IntArray?, index: Int, defaultColor: Int): ColorPickerDialog {
        this.colors = colors
        colorIndex = index
        this.defaultColor = defaultColor
        //获取当前需要设置的颜色
        currentColor = if (colors != null) colors[index] else 0
        //设置picker初始状态
        colorPicker.setPrevColor(currentColor)
        colorPicker.setDefaultColor(defaultColor)

        return this
    }

    override fun onColorChanged(color: Int) {
        currentColor = color
    }

    override fun onPrevColorPicked() {
        clickListener?.canSelect(21)
        dismiss()
    }

    override fun onClick(v: View?) {
        if (v != null && v.id == R.id.sure) {
            MobclickAgent.onEvent(context, "color_pick_sure")
            //将当前选中颜色设置到colors中
            colors?.set(colorIndex, currentColor)
            clickListener?.canSelect(22)
        } else {
            MobclickAgent.onEvent(context, "color_pick_cancel")
        }
        dismiss()
    }
}
