/*
 * Shows a square loading indicator that cannot be closed by touching outside it.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.learn.draw.sub.R

/**
 * 加载时弹出的对话框
 */

class LoadingDialog(context: Context) : BaseDialog(context) {

    init {
        val dialogView = (context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater).inflate(R.layout.dialog_loading, null)

        // The same dimension is used for width and height, giving a fixed square rather than a
        // content-sized one.
        val size = context.resources.getDimensionPixelSize(R.dimen.dimen_100dp)

        /* 不可点击取消 */
        setCanceledOnTouchOutside(false)
        setOnKeyListener { _, _, _ -> false }
        val layoutParams = ViewGroup.LayoutParams(size, size)

        addContentView(dialogView, layoutParams)
    }
}
