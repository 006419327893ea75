/*
 * Message dialog whose icon, title and texts are filled after construction through chained
 * setters. setState picks the trial, error or success content by number, and setDescriptionRes is
 * the error case with a caller-supplied description. The views are looked up once in init and kept
 * in fields that the setters write, and the single button closes the dialog.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.learn.draw.sub.R
import com.learn.draw.sub.export.BillingManager

class SubMessageDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    /**
     * These fields are assigned in init, which runs before any setter can be called.
     */
    private lateinit var successIcon: ImageView
    private lateinit var trialIcon: ImageView
    private lateinit var titleView: TextView
    private lateinit var descView: TextView
    private lateinit var subDescView: TextView

    init {
        val contentView =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.dialog_sub_msg,
                null
            )
        contentView.findViewById<View>(R.id.sure).setOnClickListener(this)
        successIcon = contentView.findViewById(R.id.img_success)
        trialIcon = contentView.findViewById(R.id.img_try)
        titleView = contentView.findViewById(R.id.title)
        descView = contentView.findViewById(R.id.description)
        subDescView = contentView.findViewById(R.id.sub_desc)
        addContentView(
            contentView, ViewGroup.LayoutParams(
                context.resources.getDimensionPixelSize(R.dimen.dimen_316dp),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }

    // 1: trial, 2: error, 3: success
    fun setState(state: Int): SubMessageDialog {
        // A value other than 1, 2 or 3 leaves the inflated layout unchanged.
        when (state) {
            1 -> {
                // The sub description is shown only when weekly SKU details are present, and it
                // formats that SKU's price into the trial text. Without those details it keeps its
                // layout visibility.
                BillingManager.getInstance().skuDetails[BillingManager.weeklySku]?.also {
                    subDescView.visibility = View.VISIBLE
                    subDescView.text = context.getString(R.string.sub_msg_trial_sub_desc, it.price)
                }
                trialIcon.visibility = View.VISIBLE
                titleView.setText(R.string.sub_msg_trial_title)
                descView.setText(R.string.sub_msg_trial_desc)
            }
            2 -> {
                // The error state sets only the title, so the description stays as the layout text
                // unless setDescriptionRes replaces it.
                titleView.setText(R.string.sub_msg_error_title)
            }
            3 -> {
                successIcon.visibility = View.VISIBLE
                titleView.setText(R.string.sub_msg_success_title)
                descView.setText(R.string.sub_msg_success_desc)
            }
        }
        return this
    }

    fun setDescriptionRes(resourceId: Int): SubMessageDialog {
        // The error title is applied first, then the given string resource becomes the
        // description. The dialog itself is returned for chaining.
        setState(2)
        descView.setText(resourceId)
        return this
    }

    override fun onClick(v: View?) {
        // Only the sure view is registered, so any click just closes the dialog.
        dismiss()
    }
}
