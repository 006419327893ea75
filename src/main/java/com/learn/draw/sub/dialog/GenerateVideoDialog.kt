/*
 * Shows a non-dismissable-by-touch progress dialog while a video is generated. The caller pushes
 * progress through updateProgress. Each call updates both the progress widget and a percentage
 * label. Unlike the other dialogs here, it extends CallbackDialog.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.learn.draw.sub.R
import com.learn.draw.sub.widget.ProgressVideoView

/**
 * 视频生成中的加载提示对话框
 */

class GenerateVideoDialog(context: Context) : CallbackDialog(context) {

    private val progressText: TextView
    private val videoProgress: ProgressVideoView

    init {
        val dialogView =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.dialog_generate_video, null
            )
        progressText = dialogView.findViewById(R.id.progress_text)
        videoProgress = dialogView.findViewById(R.id.video_progress)

        // Touching outside does not close it, so the caller is expected to dismiss it when
        // generation ends.
        setCanceledOnTouchOutside(false)
        setOnKeyListener { _, _, _ -> false }
        val layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        addContentView(dialogView, layoutParams)
    }

    /**
     * 更新视频生成进度，提示文字显示为进度除以10
     *
     * @param progress 当前进度
     */
    fun updateProgress(progress: Int) {
        videoProgress.setProgress(progress)
        // Integer division truncates the label. For example, 537 shows "53%", 1000 shows "100%"
        // and 9 shows "0%". The widget receives the raw value.
        progressText.text = "${progress / 10}%"
    }
}
