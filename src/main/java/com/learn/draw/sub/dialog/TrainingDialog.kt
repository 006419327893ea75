/*
 * Dialog that shows one training's title and image, bound after construction through bindTrain.
 * The back and replay buttons pass code 0 or 28 to the click listener and then close the dialog.
 * The title and image views are found once in init and held in read-only fields.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.database.entity.Training

class TrainingDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    private val titleText: TextView
    private val imageView: ImageView

    init {
        val contentView =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.dialog_training,
                null
            )
        titleText = contentView.findViewById(R.id.title)
        imageView = contentView.findViewById(R.id.img)
        contentView.findViewById<View>(R.id.back).setOnClickListener(this)
        contentView.findViewById<View>(R.id.replay).setOnClickListener(this)
        addContentView(
            contentView, ViewGroup.LayoutParams(
                context.resources.getDimensionPixelSize(R.dimen.dimen_316dp),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }

    fun bindTrain(train: Training): TrainingDialog {
        // The title text is looked up in AppSettings' string map by the training's title key.
        titleText.setText(AppSettings.instance.stringMap!![train.titleKey()])
        // The image file is decoded in full on the calling thread and placed in the image view.
        // The dialog itself is returned for chaining.
        val bitmap = BitmapFactory.decodeFile(train.imagePath())
        imageView.setImageBitmap(bitmap)
        return this
    }

    override fun onClick(v: View?) {
        // Replay reports code 28 and back reports 0. Both go to the listener before the dismiss
        // below, which runs for every click.
        when (v?.id) {
            R.id.replay -> {
                clickListener?.canSelect(28)
            }
            R.id.back -> {
                clickListener?.canSelect(0)
            }
        }
        dismiss()
    }
}
