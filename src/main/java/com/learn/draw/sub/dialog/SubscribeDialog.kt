/*
 * Full-screen offer with weekly, monthly and yearly plan buttons, a restore-purchase button and
 * cancel. The constructor sizes the content to the display, calls the SKU query, and fills the
 * price labels from BillingManager's skuDetails map. A missing entry leaves the layout text or
 * shows a placeholder. Each click logs an event, forwards a code to the click listener where there
 * is one, and closes the dialog.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.billingclient.api.SkuDetails
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.export.BillingManager
import com.umeng.analytics.MobclickAgent

/**
 * Full-screen subscription offer. Prices come from the SKU details BillingManager holds when
 * the dialog is built.
 */
class SubscribeDialog(context: Context) : CallbackDialog(context), View.OnClickListener {

    init {
        val contentView =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.dialog_sub,
                null
            )
        contentView.findViewById<View>(R.id.cancel).setOnClickListener(this)
        contentView.findViewById<View>(R.id.recover_purchase).setOnClickListener(this)
        contentView.findViewById<View>(R.id.sub_week).setOnClickListener(this)
        contentView.findViewById<View>(R.id.sub_month).setOnClickListener(this)
        contentView.findViewById<View>(R.id.sub_year).setOnClickListener(this)

        // The content is sized to the display's pixel width and height, so it covers the whole
        // window.
        val width = context.resources.displayMetrics.widthPixels
        val height = context.resources.displayMetrics.heightPixels
        addContentView(contentView, ViewGroup.LayoutParams(width, height))

        // The map is read right after the query call, with no waiting in this code, so the labels
        // reflect whatever details it holds at this moment.
        BillingManager.getInstance().querySkuDetails()
        val skuDetailsMap: HashMap<String, SkuDetails> = BillingManager.getInstance().skuDetails
        // There are four weekly cases. With a price and the wand enabled, the title shows the
        // price and the subtitle is hidden. With a price and the wand disabled, the subtitle shows
        // the trial-over text with that price. Without a price and with the wand enabled, the
        // title shows the plain weekly text. Without a price and with the wand disabled, the
        // subtitle uses "..." in place of the price.
        if (skuDetailsMap[BillingManager.weeklySku] != null) {
            if (AppSettings.instance.isWandEnabled) {
                contentView.findViewById<TextView>(R.id.weekly_title).text =
                    context.getString(
                        R.string.sub_week_price,
                        skuDetailsMap[BillingManager.weeklySku]!!.price
                    )
                contentView.findViewById<TextView>(R.id.weekly_sub_title).visibility = View.GONE
            } else
                contentView.findViewById<TextView>(R.id.weekly_sub_title).text =
                    context.getString(
                        R.string.sub_trial_over_price,
                        skuDetailsMap[BillingManager.weeklySku]!!.price
                    )
        } else {
            if (AppSettings.instance.isWandEnabled) {
                contentView.findViewById<TextView>(R.id.weekly_title).setText(R.string.sub_week)
                contentView.findViewById<TextView>(R.id.weekly_sub_title).visibility = View.GONE
            } else
                contentView.findViewById<TextView>(R.id.weekly_sub_title).text =
                    context.getString(
                        R.string.sub_trial_over_price,
                        "..."
                    )
        }
        // The monthly and yearly titles change only when their details are present; otherwise the
        // layout text stays.
        if (skuDetailsMap[BillingManager.monthlySku] != null)
            contentView.findViewById<TextView>(R.id.monthly_title).text =
                skuDetailsMap[BillingManager.monthlySku]!!.price
        if (skuDetailsMap[BillingManager.yearlySku] != null)
            contentView.findViewById<TextView>(R.id.yearly_title).text =
                skuDetailsMap[BillingManager.yearlySku]!!.price
    }

    override fun onClick(v: View?) {
        // The plan buttons map to codes 14, 15 and 16, and restoring a purchase maps to 17.
        when (v?.id) {
            R.id.sub_week -> {
                MobclickAgent.onEvent(context, "subscribe_weekly")
                clickListener?.canSelect(14)
            }
            R.id.sub_month -> {
                MobclickAgent.onEvent(context, "subscribe_monthly")
                clickListener?.canSelect(15)
            }
            R.id.sub_year -> {
                MobclickAgent.onEvent(context, "subscribe_yearly")
                clickListener?.canSelect(16)
            }
            R.id.recover_purchase -> {
                MobclickAgent.onEvent(context, "subscribe_recover")
                clickListener?.canSelect(17)
            }
            else -> {
                // Cancel, any unmatched view and a null view all land here: they log the cancel
                // event and do not call the listener.
                MobclickAgent.onEvent(context, "subscribe_cancel")
            }
        }
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window animation style is set before the base onCreate runs, and the window is
        // asserted to be non-null.
        window!!.setWindowAnimations(R.style.dialogWindowAnim)
        super.onCreate(savedInstanceState)
    }
}
