/*
 * Shows a fixed-width message dialog that dismisses itself two seconds after it is constructed,
 * measured from construction rather than from show. The timer is posted on a Handler bound to the
 * constructing thread's looper.
 */
package com.learn.draw.sub.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import com.learn.draw.sub.R

class ClearStickerDialog(context: Context) : Dialog(context, R.style.Dialog) {

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val content = inflater.inflate(R.layout.dialog_clear_sticker, null)
        addContentView(content, ViewGroup.LayoutParams(context.resources.getDimensionPixelSize(R.dimen.dimen_316dp), ViewGroup.LayoutParams.WRAP_CONTENT))
        // Closes itself after two seconds unless the hosting activity is already gone
        Handler().postDelayed({
            if (context is Activity) {
                // isDestroyed exists only from API 17, so older versions rely on isFinishing alone
                // before dismissing.
                if (!context.isFinishing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !context.isDestroyed)) {
                    dismiss()
                }
            } else {
                // For a context that is not an Activity, any exception from dismiss is swallowed.
                try {
                    dismiss()
                } catch (e: Exception) {
                }
            }
        }, 2000)
    }

    private fun hideStatusBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return
        }
        window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        hideStatusBar()
        super.onCreate(savedInstanceState)
    }

    override fun show() {
        window!!.decorView.setPadding(0, 0, 0, 0)
        val lp = window!!.attributes
        // Plain assignment replaces every flag present at this point rather than adding to them,
        // and dimAmount 0 leaves the background undarkened despite the flag.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        lp.dimAmount = 0f
        window!!.attributes = lp
        super.show()
    }

}
