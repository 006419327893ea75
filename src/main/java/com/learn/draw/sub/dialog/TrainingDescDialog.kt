/*
 * Fixed-width information dialog whose only registered control, the cancel view, closes it without
 * calling a listener or logging an event.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.learn.draw.sub.R

class TrainingDescDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    init {
        val contentView =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.dialog_training_desc,
                null
            )
        contentView.findViewById<View>(R.id.cancel).setOnClickListener(this)
        addContentView(
            contentView, ViewGroup.LayoutParams(
                context.resources.getDimensionPixelSize(R.dimen.dimen_316dp),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }

    override fun onClick(v: View?) {
        // The cancel view is the only one wired to this handler, so every click here closes the
        // dialog.
        dismiss()
    }
}
