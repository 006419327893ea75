/*
 * Lists every ChartletEnum entry as a sticker cell in a RecyclerView and tracks which one is
 * selected. An entry not flagged in stickerState whose enum type is nonzero is not selected when
 * clicked. Instead it reports to the Slidable listener: type 1 goes through onSlide, and any other
 * type goes through onPrepare. The selection lives in a companion field, so all adapter instances
 * share it and it outlives any one adapter.
 */
package com.learn.draw.sub.a

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.Slidable
import com.learn.draw.sub.viewholder.StickerViewHolder as ChartletHolder
import com.learn.draw.sub.widget.ChartletEnum
import com.umeng.analytics.MobclickAgent

/**
 * 贴图适配器
 */
class ChartletAdapter(
        private val context: Context,
        private val stickerState: BooleanArray,
        private val stickerListener: Slidable
) : RecyclerView.Adapter<ChartletHolder>(), View.OnClickListener {

    override fun onBindViewHolder(holder: ChartletHolder, position: Int) {
        // An entry flagged true in stickerState is bound with type 0, the same as an entry whose
        // enum type is already 0.
        val type = if (stickerState[position]) {
            0
        } else {
            ChartletEnum.values()[position].type
        }
        holder.bindSticker(ChartletEnum.values()[position].preId, position == selectedPosition, type)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChartletHolder {
        val itemView = View.inflate(context, R.layout.item_chartlet, null)
        itemView.setOnClickListener(this)
        return ChartletHolder(itemView)
    }

    override fun getItemCount(): Int {
        return ChartletEnum.values().size
    }

    override fun onClick(view: View?) {
        if (view?.tag is ChartletHolder) {
            val holder = view.tag as ChartletHolder
            val position = holder.adapterPosition
            // adapterPosition is -1 (RecyclerView.NO_POSITION) while the holder has no bound
            // position, so such clicks are ignored.
            if (position == -1) return

            if (!stickerState[position] && ChartletEnum.values()[position].type != 0) {
                if (ChartletEnum.values()[position].type == 1) {
                    stickerListener.onSlide(position)
                } else {
                    stickerListener.onPrepare()
                }
            } else if (position != selectedPosition) {
                // Clicking the entry that is already selected does nothing: no rebind and no
                // analytics event.
                selectedPosition = position
                notifyDataSetChanged()
                MobclickAgent.onEvent(context, ChartletEnum.values()[selectedPosition].umengId)
            }
        }
    }

    companion object {
        // Selected sticker position
        var selectedPosition = 0
    }
}
