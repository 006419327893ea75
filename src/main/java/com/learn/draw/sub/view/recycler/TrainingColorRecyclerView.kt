/*
 * Horizontal colour picker whose swatches come from the training_colors array resource. selected
 * holds the highlighted index. Each change rebinds all swatches so that only that one shows as
 * selected, and a tap passes colors[position] to listener.onIndexChanged.
 */
package com.learn.draw.sub.view.recycler

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.Indexable
import com.learn.draw.sub.decoration.ItemSpacingDecoration
import com.learn.draw.sub.view.ColorCircleItemView

/**
 * The training pen colours as a row of round swatches. A tap selects one and hands its colour
 * value to the listener; resetSelection() goes back to the first one (black).
 */
class TrainingColorRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs), View.OnClickListener {
    var listener: Indexable? = null
    private val colors = resources.getIntArray(R.array.training_colors)
    private var selected = 0

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        addItemDecoration(ItemSpacingDecoration(context))
        adapter = SwatchAdapter()
    }

    fun resetSelection() {
        // Does not notify the listener; only the highlight moves.
        selected = 0
        adapter!!.notifyDataSetChanged()
    }

    override fun onClick(v: View) {
        // The clicked view is the swatch itself, so its adapter position indexes colors;
        // NO_POSITION during a data change ignores the tap.
        val position = getChildAdapterPosition(v)
        if (position == NO_POSITION) return
        selected = position
        // A full rebind clears the old highlight without tracking which item had it.
        adapter!!.notifyDataSetChanged()
        listener?.onIndexChanged(colors[position])
    }

    private inner class SwatchAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val size = resources.getDimensionPixelSize(R.dimen.dimen_36dp)
            val swatch = ColorCircleItemView(context)
            swatch.layoutParams = RecyclerView.LayoutParams(size, size)
            swatch.setOnClickListener(this@TrainingColorRecyclerView)
            return object : RecyclerView.ViewHolder(swatch) {}
        }

        override fun getItemCount() = colors.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as ColorCircleItemView).setColor(colors[position])
            holder.itemView.isSelected = position == selected
        }
    }
}
