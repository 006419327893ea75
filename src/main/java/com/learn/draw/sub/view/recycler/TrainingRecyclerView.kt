/*
 * Shows Training entries in a single vertical column and turns a row tap into a Progressable
 * callback with that row's index. updateData swaps the list the adapter reads, and clicks come
 * back to this view through the holder each row carries as its tag.
 */
package com.learn.draw.sub.view.recycler

import android.content.Context
import android.graphics.BitmapFactory
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.Progressable
import com.learn.draw.sub.database.entity.Training

/**
 * The training words: each row shows the word, and for a finished one the user's drawing and a
 * done mark. A tap on row i calls onProgress(i).
 */
class TrainingRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs), View.OnClickListener {
    var data: List<Training> = ArrayList()
    var listener: Progressable? = null

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = TrainingAdapter()
    }

    /**
     * Keeps the given list itself, not a copy, and rebinds every row; a list changed in place
     * shows its changes only after another notify.
     */
    fun updateData(list: List<Training>) {
        data = list
        adapter!!.notifyDataSetChanged()
    }

    override fun onClick(v: View) {
        // The holder comes from the tag set in its init; NO_POSITION comes while a row is leaving
        // or the data awaits layout, and such taps are dropped.
        val position = (v.tag as TrainingHolder).adapterPosition
        if (position != NO_POSITION) listener?.onProgress(position)
    }

    private inner class TrainingHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.img)
        private val titleView: TextView = itemView.findViewById(R.id.title)
        private val doneView: View = itemView.findViewById(R.id.done)

        init {
            itemView.tag = this
            itemView.setOnClickListener(this@TrainingRecyclerView)
        }

        fun bind(train: Training) {
            // A null stringMap or a missing key leaves the title empty.
            titleView.text = AppSettings.stringMap?.get(train.titleKey())
            doneView.visibility = if (train.isFinished) View.VISIBLE else View.INVISIBLE
            // Finished rows decode their drawing on the main thread at every bind. Unfinished rows
            // are cleared so a recycled row shows no other word's picture. A file that is missing
            // also gives null.
            imageView.setImageBitmap(if (train.isFinished) BitmapFactory.decodeFile(train.imagePath()) else null)
        }
    }

    private inner class TrainingAdapter : RecyclerView.Adapter<TrainingHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            TrainingHolder(View.inflate(context, R.layout.item_training, null).apply {
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            })

        override fun getItemCount() = data.size

        override fun onBindViewHolder(holder: TrainingHolder, position: Int) = holder.bind(data[position])
    }
}
