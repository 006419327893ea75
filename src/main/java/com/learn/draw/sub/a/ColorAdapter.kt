/*
 * Shows a color palette in a RecyclerView with three fixed cells before the colors array. Position
 * 0 is the colorful option, 1 and 2 are the theme's svgLineColor and canvasBg, and any position p
 * from 3 on shows colors[p - 3]. Clicks report to a PageListener, log an analytics event and move
 * selectedIndex. The getter and setter methods below read or set that same index.
 */
package com.learn.draw.sub.a

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.PageListener
import com.learn.draw.sub.view.ColorItemView
import com.learn.draw.sub.viewholder.ColorViewHolder as ColorHolder
import com.learn.draw.sub.util.PreferenceHelper
import com.umeng.analytics.MobclickAgent

/**
 * 颜色适配器
 */
class ColorAdapter(
        private val context: Context,
        var colors:IntArray,
        private val listener: PageListener
) : RecyclerView.Adapter<ColorHolder>(), View.OnClickListener {
    private var selectedIndex: Int = 0 // Default only colorful is selected
    private val themeColors: IntArray = IntArray(2)

    init {
        // Load theme colors
        val typedArray = context.obtainStyledAttributes(null, intArrayOf(R.attr.svgLineColor, R.attr.canvasBg))
        // Both theme colors fall back to 0 when the theme does not define the attribute.
        themeColors[0] = typedArray.getColor(0, 0)
        themeColors[1] = typedArray.getColor(1, 0)
        typedArray.recycle()
    }

    override fun onBindViewHolder(holder: ColorHolder, position: Int) {
        when (position) {
            0 -> holder.bindColorful(if (position == selectedIndex) ColorItemView.TYPE_SELECTED else ColorItemView.TYPE_NONE)
            1 -> holder.bindColor(themeColors[0], if (position == selectedIndex) ColorItemView.TYPE_SELECTED else ColorItemView.TYPE_NONE)
            2 -> holder.bindColor(themeColors[1], if (position == selectedIndex) ColorItemView.TYPE_SELECTED else ColorItemView.TYPE_NONE)

            else -> holder.bindColor(colors[position - 3], if (position == selectedIndex) ColorItemView.TYPE_BORDER else ColorItemView.TYPE_NONE)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorHolder {
        val colorItem = ColorItemView(context)
        val size = context.resources.getDimensionPixelSize(R.dimen.dimen_36dp)
        colorItem.layoutParams = RecyclerView.LayoutParams(size, size)
        colorItem.setOnClickListener(this)
        return ColorHolder(colorItem)
    }

    override fun getItemCount(): Int {
        // Three fixed cells come before the palette, so 10 colors give 13 items.
        return colors.size + 3
    }

    override fun onClick(view: View?) {
        if (view?.tag != null && view.tag is ColorHolder) {
            val holder = view.tag as ColorHolder
            val position = holder.adapterPosition
            // Notify callback
            when (position) {
                0 -> {
                    MobclickAgent.onEvent(context, "colors_colorful")
                    listener.onStart()
                }
                1 -> {
                    MobclickAgent.onEvent(context, "colors_default_color")
                    listener.onPageScrolled(themeColors[0])
                }
                2 -> {
                    MobclickAgent.onEvent(context, "colors_default_color")
                    listener.onPageScrolled(themeColors[1])
                }
                // Reached only when the palette cell that is already selected is clicked again,
                // since positions 0 to 2 match earlier branches; the listener then gets the
                // palette index.
                selectedIndex -> {
                    MobclickAgent.onEvent(context, "colors_pick_dialog")
                    listener.onPageSelected(position - 3)
                }
                else -> {
                    // -1 means the holder has no position, and returning here skips the assignment
                    // below, so selectedIndex stays unchanged.
                    if (position == -1) return
                    MobclickAgent.onEvent(context, "colors_normal")
                    // onStop fires while the color_panel_tip preference is true or missing; this
                    // adapter never writes that preference.
                    if (PreferenceHelper.getBoolean(context, "color_panel_tip", true)) {
                        listener.onStop()
                    }
                    listener.onPageScrolled(colors[position - 3])
                }
            }

            // Set selected index
            selectedIndex = position
            notifyDataSetChanged()
        }
    }

    fun getSelectedColor(): Int? {
        return when (selectedIndex) {
            0 -> null
            1 -> themeColors[0]
            2 -> themeColors[1]
            else -> colors[selectedIndex - 3]
        }
    }

    /**
     * colorIndex and selectIndex use an offset of 1, not 3: selectIndex(false, 2) sets
     * selectedIndex to 3, colorIndex then returns 2, and the colorful cell gives -1.
     */
    val colorIndex get() = selectedIndex - 1

    fun updateSelectedColor(color: Int) {
        // Only a palette entry is rewritten; with the colorful or a theme cell selected the call
        // does nothing, and no rebind is requested here.
        if (selectedIndex > 2) {
            colors[selectedIndex - 3] = color
        }
    }

    fun selectIndex(isColorful: Boolean, index: Int) {
        selectedIndex = if (isColorful) 0 else index + 1
    }
}
