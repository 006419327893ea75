/*
 * Shows a finished drawing on the share screen and exports it as a PNG or MP4, either to the
 * gallery or to a share target. Each of the three share buttons sets shareType. Local saving first
 * checks the storage permission. The buttons then open ShareChooseDialog, whose canSelect callback
 * runs shareImage or exportVideo; where DrawVideoExporter.isSupported is false, they go straight
 * to shareImage. shareImage renders on a TaskExecutor worker and posts results back through
 * handler. exportVideo drives a DrawVideoExporter whose onProgress, onFinished and onCancelled
 * callbacks update a GenerateVideoDialog. The dialogs report showing and dismissal back here:
 * onShow fades maskView in, onDismiss fades it out unless fadeMaskOnDismiss was cleared, and
 * onClick ignores taps while the mask is visible.
 */
package com.learn.draw.sub.activity

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.Selectable
import com.learn.draw.sub.database.entity.Work
import com.learn.draw.sub.database.repository.WorkRepository
import com.learn.draw.sub.dialog.GenerateVideoDialog
import com.learn.draw.sub.dialog.ShareChooseDialog
import com.learn.draw.sub.dialog.ShareCompleteDialog
import com.learn.draw.sub.executor.PriorityTask
import com.learn.draw.sub.executor.TaskExecutor
import com.learn.draw.sub.export.DrawVideoExporter
import com.learn.draw.sub.util.BitmapSaver
import com.learn.draw.sub.util.PermissionHelper
import com.learn.draw.sub.util.PreferenceHelper
import com.learn.draw.sub.util.ShareHelper
import com.learn.draw.sub.util.SnackbarUtils
import com.learn.draw.sub.view.PlayView
import com.learn.draw.sub.widget.ChartletDataEnum
import com.learn.draw.sub.widget.EmptyAnimatorListener
import com.umeng.analytics.MobclickAgent
import java.io.File
import java.util.Random

/**
 * 绘图成功后在此展示结果并且提供分享功能
 */
class ShareActivity : AppCompatActivity(), DialogInterface.OnDismissListener,
        DialogInterface.OnShowListener, View.OnClickListener,
        DrawVideoExporter.ExportListener, Selectable {

    /**
     * Loaded once in onCreate by wid; supplies the background flag, picture, overlay, chartlets,
     * id and timestamp to both export paths.
     */
    private var work: Work? = null
    private var wid = 0L
    private var playView: PlayView? = null
    /**
     * Progress dialog of a running video export; set back to null once the export finishes or is
     * cancelled.
     */
    private var loadingDialog: GenerateVideoDialog? = null
    // 1: save locally, 2: instagram, 3: more
    private var shareType = 3
    /**
     * Set by exportVideo before any export starts and read by onFinished to save or share that
     * file.
     */
    private var videoPath: String? = null
    /**
     * -1 when the launching intent has no requestCode extra; 1006 sends the home button to
     * SubjectActivity instead of MainActivity.
     */
    private var requestCode: Int = 0
    private var showRateDialog: Boolean = false
    /**
     * True only when both requestCode and resultCode are at their defaults; it hides the home
     * button and makes back finish without reopening DrawActivity.
     */
    private var standalone: Boolean = false
    /**
     * Only chooses between the light and dark analytics events on share taps; shareImage reads the
     * work's own flag instead.
     */
    private var darkBackground: Boolean = false
    private var maskView: View? = null
    /**
     * One-shot flag, cleared just before a dialog is dismissed in favour of another so the mask
     * stays up; onDismiss resets it to true every time.
     */
    private var fadeMaskOnDismiss = true
    /**
     * Created with the activity on the main thread, so runnables posted from worker tasks run on
     * the UI thread.
     */
    private val handler = Handler()
    /**
     * 3001 is the default; when the caller passes any other value, the home button forwards the
     * work extras.
     */
    private var resultCode = 3001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //6.0状态栏黑色字体
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_share)
        // Runs before any view is laid out, so the play view's size is fixed once per creation.
        layoutPlayView()
        findViewById<View>(R.id.back).setOnClickListener(this)
        findViewById<View>(R.id.home).setOnClickListener(this)
        findViewById<View>(R.id.share_download).setOnClickListener(this)
        findViewById<View>(R.id.share_instagram).setOnClickListener(this)
        findViewById<View>(R.id.share_more).setOnClickListener(this)
        maskView = findViewById(R.id.mask)
        playView = findViewById(R.id.play_view)
        playView?.setOnClickListener(this)
        wid = intent.getLongExtra("wid", 0)
        requestCode = intent.getIntExtra("requestCode", -1)
        resultCode = intent.getIntExtra("resultCode", 3001)
        showRateDialog = intent.getBooleanExtra("showRateDialog", false)
        // The screen counts as standalone only when the caller supplied neither extra.
        standalone = requestCode == -1 && resultCode == 3001
        if (standalone) {
            findViewById<View>(R.id.home).visibility = View.GONE
        }
        work = WorkRepository().loadWork(wid)
        darkBackground = work?.isDarkBackground ?: false
        // If the play view cannot load the recording for wid, the screen leaves at once through
        // onBackPressed.
        if (playView?.loadRecord(wid) == false) {
            onBackPressed()
        }
    }

    /**
     * Sizes the square play view to the screen width minus 30dp, and shrinks it when less than
     * 50dp would be left beside the toolbar and share row. For example, on a 1080x1280 screen with
     * a 90 px margin, a 150 px toolbar, a 300 px share row and a 150 px threshold, the width gives
     * 990. The gap is then 1280-300-150-990 = -160, below 150, so the side becomes
     * 1280-300-150-150 = 680.
     */
    private fun layoutPlayView() {
        val playView = findViewById<View>(R.id.play_view)
        val toolbar = findViewById<View>(R.id.tool_bar)
        val shareLinear = findViewById<View>(R.id.share_linear)
        // measure(0, 0) passes UNSPECIFIED specs, so measuredHeight is the content height
        // available before the first layout pass.
        toolbar.measure(0, 0)
        shareLinear.measure(0, 0)
        val maxHeight = resources.displayMetrics.heightPixels
        var playViewSize = resources.displayMetrics.widthPixels - resources.getDimensionPixelSize(R.dimen.dimen_30dp)
        val gap = maxHeight - shareLinear.measuredHeight - toolbar.measuredHeight - playViewSize
        val threshold = resources.getDimensionPixelSize(R.dimen.dimen_50dp)
        if (gap < threshold) {
            playViewSize = maxHeight - shareLinear.measuredHeight - toolbar.measuredHeight - threshold
        }
        playView.layoutParams.width = playViewSize
        playView.layoutParams.height = playViewSize
    }

    /**
     * Receives the option picked in ShareChooseDialog: 19 exports a video, 20 shares an image, and
     * any other code does nothing. It always returns true.
     */
    override fun canSelect(keyCode: Int): Boolean {
        when (keyCode) {
            // share as video
            19 -> {
                // When a progress dialog or a completion dialog will follow, the choose dialog's
                // dismissal must not fade the mask.
                if (exportVideo()) {
                    fadeMaskOnDismiss = false
                }
            }
            // share as image
            20 -> {
                // Only local saving opens ShareCompleteDialog afterwards; for the other targets
                // the mask fades as the choose dialog closes.
                if (shareType == 1) {
                    fadeMaskOnDismiss = false
                }
                shareImage()
            }
        }
        return true
    }

    override fun onClick(v: View?) {
        // While a dialog's mask is visible, every tap is swallowed, including back, home and
        // replay.
        if (maskView?.visibility ?: View.GONE == View.VISIBLE) {
            return
        }
        when (v?.id) {
            R.id.back -> {
                MobclickAgent.onEvent(this, "share_back")
                onBackPressed()
            }
            R.id.home -> {
                MobclickAgent.onEvent(this, "share_home")
                // The broadcast is sent only when returning to MainActivity, not to
                // SubjectActivity.
                if (requestCode != 1006) {
                    val intent = Intent()
                    intent.action = "com.draw_ai.translate_animator_action"
                    intent.putExtra("visible", true)
                    sendBroadcast(intent)
                }
                val intent = Intent(this,
                        if (requestCode == 1006) {
                            SubjectActivity::class.java
                        } else {
                            MainActivity::class.java
                        })
                // CLEAR_TOP with SINGLE_TOP brings back the existing target instance and removes
                // the activities above it.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // Work details are forwarded only when the caller passed a non-default resultCode.
                if (3001 != resultCode) {
                    intent.putExtra("wid", wid)
                    intent.putExtra("pid", work?.pictureId ?: -1L)
                    intent.putExtra("requestCode", requestCode)
                    intent.putExtra("resultCode", resultCode)
                    intent.putExtra("showRateDialog", showRateDialog)
                }
                startActivity(intent)
                overridePendingTransition(0, R.anim.activity_bottom_out)
            }
            R.id.share_download,
            R.id.share_instagram,
            R.id.share_more -> {
                shareType = when (v?.id) {
                    R.id.share_download -> {
                        MobclickAgent.onEvent(this, "share_local")
                        Adjust.trackEvent(AdjustEvent("EVENT_TOKEN_SHARE_LOCAL"))
                        1
                    }
                    R.id.share_instagram -> {
                        MobclickAgent.onEvent(this, "share_ins")
                        Adjust.trackEvent(AdjustEvent("EVENT_TOKEN_SHARE_INS"))
                        if (darkBackground) {
                            Adjust.trackEvent(AdjustEvent("EVENT_TOKEN_SHARE_DARK"))
                        } else {
                            Adjust.trackEvent(AdjustEvent("EVENT_TOKEN_SHARE_LIGHT"))
                        }
                        2
                    }
                    else -> {
                        MobclickAgent.onEvent(this, "share_more")
                        if (darkBackground) {
                            Adjust.trackEvent(AdjustEvent("EVENT_TOKEN_SHARE_DARK"))
                        } else {
                            Adjust.trackEvent(AdjustEvent("EVENT_TOKEN_SHARE_LIGHT"))
                        }
                        3
                    }
                }
                // Only local saving needs storage permission. When it is not yet granted,
                // onRequestPermissionsResult repeats the same dialog-or-image choice after a
                // grant.
                if (shareType != 1 || PermissionHelper.ensurePermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        R.id.content
                    )
                ) {
                    // The video option is offered only where the exporter reports support;
                    // elsewhere the image path runs directly.
                    if (DrawVideoExporter.isSupported(this)) {
                        ShareChooseDialog(this)
                                .withClickListener(this)
                                .withShowListener(this)
                                .withDismissListener(this)
                                .show()
                    } else {
                        shareImage()
                    }
                }
            }
            R.id.play_view -> {
                MobclickAgent.onEvent(this, "share_replay")
                playView?.startPlayback()
            }
        }
    }

    /**
     * 图片分享
     */
    private fun shareImage() {
        //将最新的带贴图的合图保存到临时文件，然后分享该临时文件
        TaskExecutor.executePrimary(PriorityTask(5, Runnable {
            // Runs on a worker thread; each call writes a new PNG named by the current time into
            // cacheDir/images.
            val dir = File(cacheDir, "images")
            if (!dir.exists()) {
                dir.mkdir()
            }
            val image = File(dir, "${System.currentTimeMillis()}.png")
            // The output side is cached in AppSettings.canvasSize and persisted as "view_width".
            // The first run uses the screen width capped at 1080, so a 1440 px screen gives a
            // 1080x1080 image.
            if (AppSettings.canvasSize == 0) {
                AppSettings.canvasSize = PreferenceHelper.getInt(this, "view_width", 0)
                if (AppSettings.canvasSize == 0) {
                    AppSettings.canvasSize =
                        Math.min(resources.displayMetrics.widthPixels, 1080)
                    PreferenceHelper.putInt(this, "view_width", AppSettings.canvasSize)
                }
            }
            val measureSize = AppSettings.canvasSize
            val bitmap = Bitmap.createBitmap(measureSize, measureSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The background colour matches the work's dark or light setting.
            canvas.drawColor(if (work != null && work!!.isDarkBackground) Color.BLACK else Color.WHITE)
            var picture: Bitmap? = null
            // A missing picture path or a file that fails to decode leaves only the background
            // under the overlay.
            if (work!!.picturePath != null) {
                picture = BitmapFactory.decodeFile(work!!.picturePath)
            }
            if (picture != null) {
                // The source picture is stretched over the whole square whatever its aspect ratio,
                // with bitmap filtering to smooth the scaling.
                val src = Rect(0, 0, picture.width, picture.height)
                val dst = Rect(0, 0, measureSize, measureSize)
                canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
                canvas.drawBitmap(picture, src, dst, null)
            }
            // The overlay is drawn at its own pixel size from the top-left corner, with no scaling
            // to measureSize.
            canvas.drawBitmap(BitmapFactory.decodeFile(work!!.overlayPath), 0f, 0f, null)
            val data = work!!.chartlets
            if (data.size > 0) {
                data.forEachIndexed { index, chartlet ->
                    val rid = ChartletDataEnum.findResId(chartlet.resIndex)
                    if (rid != null) {
                        val res = BitmapFactory.decodeResource(resources, rid)
                        val time = chartlet.time
                        val x = chartlet.x
                        val y = chartlet.y
                        // Seeding with the chartlet time makes the scale and angle the same on
                        // every render. Scale runs from 0.8 to 2.0, and each new Random(time)
                        // restarts the sequence.
                        val scale = (0.4f + Random(time).nextFloat() * 0.6f) * 2f
                        // The side is the scaled diagonal, so the rotated sticker fits at any
                        // angle. For example, a 100x100 sticker at scale 1.5 gives 1.5 * 141.4 =
                        // 212.
                        val fakeSize = (scale * Math.sqrt(
                            (res.width * res.width + res.height * res.height).toDouble()
                        )).toInt()
                        // Each sticker is first drawn into its own transparent square so it can be
                        // rotated and scaled about that square's centre.
                        val resFake = Bitmap.createBitmap(fakeSize, fakeSize, Bitmap.Config.ARGB_8888)
                        val canvasFake = Canvas(resFake)
                        canvasFake.drawFilter = PaintFlagsDrawFilter(
                            0, Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG
                        )
                        canvasFake.save()
                        // Another fresh Random(time), so the angle, from -60 to 59 degrees, is
                        // fixed per chartlet and comes from the same first draw as the scale.
                        canvasFake.rotate(
                            Random(time).nextInt(120) - 60f,
                            resFake.width / 2f,
                            resFake.height / 2f
                        )
                        canvasFake.scale(
                            scale, scale,
                            resFake.width / 2f, resFake.height / 2f
                        )
                        // The translation centres the unscaled sticker in the square; the rotate
                        // and scale set above then apply around the centre.
                        val matrix = Matrix()
                        matrix.setTranslate(
                            (resFake.width - res.width) / 2f,
                            (resFake.height - res.height) / 2f
                        )
                        val paint = Paint()
                        paint.isAntiAlias = true
                        canvasFake.drawBitmap(res, matrix, paint)
                        // restore pops the rotate and scale so they do not leak past this
                        // sticker's canvas.
                        canvasFake.restore()
                        // Subtracting half the side centres the sticker square on the chartlet's x
                        // and y.
                        canvas.drawBitmap(resFake, x - resFake.width / 2, y - resFake.height / 2, null)
                    }
                }
            }
            // The watermark is drawn only when stickers are disabled, inset 6dp from the
            // bottom-right corner.
            if (!AppSettings.isStickerEnabled) {
                val watermark =
                    BitmapFactory.decodeResource(resources, R.drawable.ic_watermaker)
                val gap = resources.getDimensionPixelSize(R.dimen.dimen_6dp)
                canvas.drawBitmap(
                    watermark,
                    (canvas.width - watermark.width - gap).toFloat(),
                    (canvas.height - watermark.height - gap).toFloat(),
                    null
                )
            }
            BitmapSaver.save(bitmap, image)
            // Local saving copies the PNG to the gallery on this worker, then shows the completion
            // dialog on the UI thread; the other share types hand the file to ShareHelper on the
            // UI thread.
            if (shareType == 1) {
                BitmapSaver.saveToGallery(this, image.absolutePath, true)
                handler.post {
                    ShareCompleteDialog(this@ShareActivity)
                            .withShowListener(this@ShareActivity)
                            .withDismissListener(this@ShareActivity)
                            .show()
                }
            } else {
                handler.post { ShareHelper.shareToPlatform(shareType, this, image.absolutePath, null) }
            }
        }))
    }

    /**
     * 生成视频
     */
    private fun exportVideo(): Boolean {
        // Videos are cached by work timestamp, so exporting the same work again reuses the file
        // and returns onFinished's result without showing progress.
        val dir = File(cacheDir, "video")
        if (!dir.exists()) {
            dir.mkdir()
        }
        val video = File(dir, "${work!!.timestamp}.mp4")
        videoPath = video.absolutePath
        if (video.exists()) {
            return onFinished()
        }
        // Only the show listener is attached here; dismissal is handled by the custom listener set
        // after the export starts.
        loadingDialog = GenerateVideoDialog(this)
        loadingDialog?.withShowListener(this)
        loadingDialog?.show()
        val videoExporter = DrawVideoExporter(this)
        videoExporter.regionMap = playView?.areaHelper
        videoExporter.loadRecord(work!!.id)
        videoExporter.listener = this
        //停止播放
        playView?.stopPlayback()
        // The dismiss listener is set after exportVideo is called, so it sees the same
        // videoExporter that is running.
        videoExporter.exportVideo(video.absolutePath)
        // Any dismissal of the progress dialog, whether by the user or from onFinished or
        // onCancelled, cancels the exporter, restarts playback and runs the mask logic. The
        // listener removes itself, so it fires once.
        loadingDialog?.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(di: DialogInterface?) {
                videoExporter.cancel()
                playView?.startPlayback()
                loadingDialog?.setOnDismissListener(null)
                // Called with null so that the shared mask fade runs, still governed by
                // fadeMaskOnDismiss.
                this@ShareActivity.onDismiss(null)
            }
        })
        // True tells canSelect that a progress dialog is already up, so the mask must stay.
        return true
    }

    override fun onProgress(progress: Int) {
        loadingDialog?.updateProgress(progress)
    }

    /**
     * Called by the exporter when it is done, and directly by exportVideo for a cached file. It
     * returns true only for local saving, where ShareCompleteDialog will follow.
     */
    override fun onFinished(): Boolean {
        loadingDialog?.updateProgress(1000)
        if (shareType == 1) {
            // The gallery copy runs on a worker. The progress dialog is then swapped for the
            // completion dialog on the UI thread, with the fade suppressed so the mask stays up
            // between them.
            TaskExecutor.executePrimary(PriorityTask(5, Runnable {
                BitmapSaver.saveToGallery(this, videoPath, true)
                handler.post {
                    if (loadingDialog?.isShowing == true) {
                        fadeMaskOnDismiss = false
                        loadingDialog?.dismiss()
                    }
                    loadingDialog = null
                    ShareCompleteDialog(this@ShareActivity)
                            .withShowListener(this@ShareActivity)
                            .withDismissListener(this@ShareActivity)
                            .show()
                }
            }))
            return true
        } else {
            // For other targets the video is shared at once; the dismissal that follows fades the
            // mask, since fadeMaskOnDismiss is still set.
            ShareHelper.shareToTarget(shareType, this, null, videoPath, null)
            loadingDialog?.dismiss()
            loadingDialog = null
        }
        return false
    }

    override fun onCancelled() {
        // Dismissing triggers the listener set in exportVideo, which restarts playback and fades
        // the mask.
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * 动态权限处理
     */
    override fun onRequestPermissionsResult(
            permRequestCode: Int, permissions: Array<String>,
            grantResults: IntArray
    ) {
        // Only code 609 is handled here; every other code goes to the superclass.
        when (permRequestCode) {
            609 -> {
                // A grant repeats the choice onClick would have made. A denial shows the
                // permission_write rationale while the system still allows one, and otherwise the
                // permission_never snackbar.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 保存图片
                    if (DrawVideoExporter.isSupported(this)) {
                        ShareChooseDialog(this)
                                .withClickListener(this)
                                .withShowListener(this)
                                .withDismissListener(this)
                                .show()
                    } else {
                        shareImage()
                    }
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        SnackbarUtils.showSnackbar(findViewById(R.id.content), R.string.permission_write)
                    } else {
                        SnackbarUtils.showPermissionSnackbar(
                            this, findViewById(R.id.content), R.string.permission_never
                        )
                    }
                }
            }
            else -> super.onRequestPermissionsResult(permRequestCode, permissions, grantResults)
        }
    }

    /**
     * Unless standalone, reopens DrawActivity with the same extras plus backFromShare. In every
     * case it releases the play view and finishes with the bottom-out animation.
     */
    override fun onBackPressed() {
        if (!standalone) {
            val intent = Intent(this, DrawActivity::class.java)
            intent.putExtra("wid", wid)
            intent.putExtra("requestCode", requestCode)
            intent.putExtra("resultCode", resultCode)
            intent.putExtra("showRateDialog", showRateDialog)
            intent.putExtra("backFromShare", true)
            startActivity(intent)
        }
        playView?.release()
        System.gc()
        finish()
        overridePendingTransition(0, R.anim.activity_bottom_out)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Stops playback once the window detaches so the play view does not keep animating off screen.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        playView?.stopPlayback()
    }

    /**
     * Fades the mask in only from GONE, so a dialog shown while the mask is already up does not
     * restart the animation.
     */
    override fun onShow(di: DialogInterface?) {
        if (maskView?.visibility == View.GONE) {
            maskView?.visibility = View.VISIBLE
            maskView?.alpha = 0f
            ObjectAnimator.ofFloat(maskView!!, "alpha", 0f, 1f).start()
        }
    }

    /**
     * Fades the mask out and hides it when the animation ends, unless a follow-up dialog cleared
     * fadeMaskOnDismiss; resetting the flag afterwards limits it to one dismissal.
     */
    override fun onDismiss(di: DialogInterface?) {
        if (fadeMaskOnDismiss && maskView?.visibility ?: View.GONE == View.VISIBLE) {
            maskView?.alpha = 1f
            ObjectAnimator.ofFloat(maskView!!, "alpha", 1f, 0f).apply {
                addListener(
                    object : EmptyAnimatorListener() {
                        override fun onAnimationEnd(animation: Animator) {
                            maskView?.visibility = View.GONE
                        }
                    }
                )
            }.start()
        }
        fadeMaskOnDismiss = true
    }
}
