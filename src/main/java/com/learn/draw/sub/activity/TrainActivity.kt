/*
 * Runs one drawing exercise: it loads a Training by the id in the launching intent, names it in a
 * prompt, and lets the user draw on a TrainingCanvas with a chosen line width and color while a
 * TimerView runs. The canvas, timer and color list report back through the Controllable,
 * Refreshable and Indexable methods here, which turn controls on and off. Pressing done saves the
 * picture and encoded strokes in a background task and plays a Lottie animation. When the
 * animation ends, loadNextTraining slides in a random pending training. Back returns result 3001,
 * or 3002 with the training id once a drawing was done.
 */
package com.learn.draw.sub.activity

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.Controllable
import com.learn.draw.sub.callback.Indexable
import com.learn.draw.sub.callback.Refreshable
import com.learn.draw.sub.database.entity.Training
import com.learn.draw.sub.database.repository.TrainingRepository
import com.learn.draw.sub.dialog.TrainingDoneDialog
import com.learn.draw.sub.executor.PriorityTask
import com.learn.draw.sub.executor.TaskExecutor
import com.learn.draw.sub.painting.TrainingCanvas
import com.learn.draw.sub.util.BitmapSaver
import com.learn.draw.sub.util.ImageLoader
import com.learn.draw.sub.util.IntArrayCodec
import com.learn.draw.sub.util.PackageUtils
import com.learn.draw.sub.util.PreferenceHelper
import com.learn.draw.sub.view.recycler.TrainingColorRecyclerView
import com.learn.draw.sub.widget.EmptyAnimatorListener
import com.learn.draw.sub.widget.TimerView

import java.io.File
import java.util.Random

class TrainActivity : AppCompatActivity(), View.OnClickListener, Refreshable, Controllable, Indexable {

    private var replayButton: View? = null
    private var replayText: View? = null

    private var doneButton: View? = null
    private var doneText: View? = null

    private var nextButton: View? = null
    private var nextText: View? = null

    private var canvas: TrainingCanvas? = null

    private var timerView: TimerView? = null

    private var imageView: ImageView? = null

    private var titleView: TextView? = null

    private var finishTimesView: TextView? = null

    private var undoButton: View? = null

    private var redoButton: View? = null

    private var training: Training? = null

    private var lottieView: LottieAnimationView? = null

    private var colorRecycler: TrainingColorRecyclerView? = null

    private var line1: View? = null

    private var line2: View? = null

    private var line3: View? = null

    /**
     * Starts at 3001 and changes to 3002 only in the done branch, so onBackPressed attaches the
     * training id only after at least one drawing has been submitted.
     */
    private var resultCode = 3001

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The light status bar flag exists only from API 23, so older devices keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_train)
        replayButton = findViewById(R.id.replay)
        replayText = findViewById(R.id.replay_text)
        doneButton = findViewById(R.id.done)
        doneText = findViewById(R.id.done_text)
        nextButton = findViewById(R.id.next)
        nextText = findViewById(R.id.next_text)
        canvas = findViewById(R.id.canvas)
        timerView = findViewById(R.id.timer_view)
        imageView = findViewById(R.id.img)
        undoButton = findViewById(R.id.undo)
        redoButton = findViewById(R.id.redo)
        titleView = findViewById(R.id.title)
        finishTimesView = findViewById(R.id.finish_times)
        colorRecycler = findViewById(R.id.color_recycler)
        line1 = findViewById(R.id.line_1)
        line2 = findViewById(R.id.line_2)
        line3 = findViewById(R.id.line_3)
        findViewById<View>(R.id.back).setOnClickListener(this)
        replayButton?.setOnClickListener(this)
        doneButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)
        line1?.setOnClickListener(this)
        line2?.setOnClickListener(this)
        line3?.setOnClickListener(this)
        undoButton?.setOnClickListener(this)
        redoButton?.setOnClickListener(this)
        colorRecycler?.listener = this
        canvas?.listener = this
        timerView?.listener = this

        // Timer, replay, done, undo and redo start disabled. start() turns on the first three, and
        // undo waits for stop().
        timerView?.isEnabled = false
        replayButton?.isEnabled = false
        replayText?.isEnabled = false
        doneButton?.isEnabled = false
        doneText?.isEnabled = false
        undoButton?.isEnabled = false
        redoButton?.isEnabled = false

        // Without an "id" extra the activity opens training 1.
        val tid = intent.getLongExtra("id", 1L)
        // With fewer than two pending trainings there is nothing else to skip to, so next is
        // disabled below.
        val onlyLeft = TrainingRepository().getPendingIds().size < 2
        training = TrainingRepository().loadTraining(tid)
        val finished = TrainingRepository().countFinished()
        finishTimesView?.text = finished.toString()
        PreferenceHelper.getBoolean(this, "first_training", true)
        showPrompt(true)
        if (onlyLeft) {
            nextButton?.isEnabled = false
            nextText?.isEnabled = false
        }
        onClick(line2)
        setupLottieAnimation()
    }

    /**
     * The color list reports its selection here, and the index is handed to the canvas unchanged.
     */
    override fun onIndexChanged(index: Int) {
        canvas?.color = index
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back -> onBackPressed()
            // Replay and next share the reset: the canvas is cleared, the timer is reset, and
            // every action button except next is disabled until start() runs again.
            R.id.replay,
            R.id.next -> {
                canvas?.clearCanvas()
                undoButton?.isEnabled = false
                redoButton?.isEnabled = false
                timerView?.reset()
                doneButton?.isEnabled = false
                doneText?.isEnabled = false
                replayButton?.isEnabled = false
                replayText?.isEnabled = false
                // Next marks the current training skipped and stores it. It then broadcasts its
                // id, and only receivers holding the app's internal permission get it, before
                // animating to another training. The timer stays hidden until that slide finishes.
                if (v?.id == R.id.next) {
                    training?.skipped = true
                    TrainingRepository().updateTraining(training!!)
                    val intent = Intent()
                    intent.action = "com.training.ai.skip_action"
                    intent.putExtra("tid", training?.id)
                    sendBroadcast(intent, "$packageName.permission.INTERNAL_BROADCAST")
                    loadNextTraining()
                    timerView?.visibility = View.INVISIBLE
                } else {
                    // Replay slides the timer back and restores the start prompt only when the
                    // timer is not showing. If the timer is already visible, only the reset above
                    // applies.
                    if (timerView?.visibility != View.VISIBLE) {
                        timerView?.slide(true)
                        showPrompt(true)
                    }
                }

            }
            // Done locks every control and marks the result as 3002. The Lottie listener's end
            // callback later re-enables next and loads the following training, while saveTraining
            // works in parallel.
            R.id.done -> {
                lottieView?.visibility = View.VISIBLE
                lottieView?.playAnimation()
                canvas?.finishStroke()
                timerView?.slide(false)
                doneButton?.isEnabled = false
                doneText?.isEnabled = false
                replayButton?.isEnabled = false
                replayText?.isEnabled = false
                nextButton?.isEnabled = false
                nextText?.isEnabled = false
                resultCode = 3002
                undoButton?.isEnabled = false
                redoButton?.isEnabled = false
                saveTraining()
            }
            R.id.line_1 -> {
                line1?.isSelected = true
                line2?.isSelected = false
                line3?.isSelected = false
                canvas?.line = 1
            }
            R.id.line_2 -> {
                line1?.isSelected = false
                line2?.isSelected = true
                line3?.isSelected = false
                canvas?.line = 2
            }
            R.id.line_3 -> {
                line1?.isSelected = false
                line2?.isSelected = false
                line3?.isSelected = true
                canvas?.line = 3
            }
            R.id.undo -> {
                // The canvas's return code sets the buttons. 1 disables undo, 2 disables undo and
                // enables redo, and 3 enables redo. Any other value, including null when there is
                // no canvas, changes nothing.
                when (canvas?.undo()) {
                    1 -> {
                        undoButton?.isEnabled = false
                    }
                    2 -> {
                        undoButton?.isEnabled = false
                        redoButton?.isEnabled = true
                    }
                    3 -> {
                        redoButton?.isEnabled = true
                    }
                }
            }
            R.id.redo -> {
                // Mirror of undo: 1 disables redo, 2 disables redo and enables undo, and 3 enables
                // undo.
                when (canvas?.redo()) {
                    1 -> {
                        redoButton?.isEnabled = false
                    }
                    2 -> {
                        redoButton?.isEnabled = false
                        undoButton?.isEnabled = true
                    }
                    3 -> {
                        undoButton?.isEnabled = true
                    }
                }
            }
        }
    }

    /**
     * Controllable callback that starts the timer and unlocks replay and done.
     */
    override fun start() {
        timerView?.isEnabled = true
        timerView?.start()
        replayButton?.isEnabled = true
        replayText?.isEnabled = true
        doneButton?.isEnabled = true
        doneText?.isEnabled = true
    }

    /**
     * Controllable callback that enables undo and disables redo.
     */
    override fun stop() {
        undoButton?.isEnabled = true
        redoButton?.isEnabled = false
    }

    /**
     * Refreshable callback that switches the title to the time-up text, ends any open stroke and
     * disables both undo and redo.
     */
    override fun refresh() {
        showPrompt(false)
        canvas?.finishStroke()
        redoButton?.isEnabled = false
        undoButton?.isEnabled = false
    }

    private fun saveTraining() {
        // The slide to the next word swaps training and clears the canvas, so the task takes this
        // word's record, picture and strokes now.
        val training = training
        val original = canvas!!.getCanvasBitmap()
        val strokes = ArrayList(canvas!!.getPointData())
        // Submits the saving work to TaskExecutor at priority 5, so everything below runs after
        // onClick has returned.
        TaskExecutor.executePrimary(PriorityTask(5, Runnable {
            val dimens = resources.getDimensionPixelOffset(R.dimen.dimen_6dp)
            val column = if (PackageUtils.isLargeScreen(this)) 4 else 3
            // Thumbnail side for a grid of 3 columns, or 4 on large screens. For example, with a
            // width of 1080 px, 3 columns and a 12 px dimen, the side is (1080 - 8 * 12) / 3 = 328
            // px.
            val size = (resources.displayMetrics.widthPixels - (column * 2 + 2) * dimens) / column
            val miniBitmap = Bitmap.createScaledBitmap(original, size, size, true)

            val largeSize = resources.getDimensionPixelSize(R.dimen.dimen_316dp)
            val fullBitmap = Bitmap.createScaledBitmap(original, largeSize, largeSize, true)

            // Both images go under filesDir/training and are named after the training's name, so
            // the same training always maps to the same two paths.
            val fullDir = File(filesDir, "training")
            if (!fullDir.exists()) {
                fullDir.mkdirs()
            }
            val fullFileName = "training_" + training!!.name + ".png"
            val fullFile = File(fullDir, fullFileName)

            val miniName = "thum_" + training!!.name + ".png"
            val miniFile = File(fullDir, miniName)

            BitmapSaver.save(fullBitmap, fullFile)
            BitmapSaver.save(miniBitmap, miniFile)

            // hasError is cleared first and set again only if encoding the strokes throws. The
            // image paths are kept either way.
            training?.hasError = false
            training?.imagePath = fullFile.absolutePath
            training?.thumbPath = miniFile.absolutePath
            training?.markDirty()

            // Each stroke takes one three-int header plus three ints per point. Two strokes of 4
            // and 2 points give length 8 and an array of 24 ints.
            var length = 0
            for (stroke in strokes) {
                length += stroke.size + 1
            }
            try {
                val array = IntArray(length * 3)

                var next = 0
                // Coordinates are normalised to a 1000-unit width. On a 500 px canvas the scale is
                // 2, so x = 250 is stored as 500.
                val scale = 1000/canvas!!.width.toFloat()

                // Per stroke: state, color, width, then x, y, time of each point scaled to a 1000-wide canvas
                for (action in strokes) {
                    array[next++] = action.state
                    // Alpha is forced to 0, so only the RGB channels of the stroke color are kept.
                    array[next++] = Color.argb(0, Color.red(action.color), Color.green(action.color), Color.blue(action.color))
                    array[next++] = action.width
                    val size = action.size
                    for (i in 0 until size) {
                        val point = action[i]
                        array[next++] = (point.x * scale).toInt()
                        array[next++] = (point.y * scale).toInt()
                        // The point time is truncated to Int.
                        array[next++] = point.time.toInt()
                    }
                }
                training?.pointData = IntArrayCodec.intsToBytes(array)
            } catch (e: Exception) {
                training?.hasError = true
            }
            // Drops the cached image for this training so later loads read the newly saved file.
            ImageLoader.getInstance().evict(training?.cacheKey)
            TrainingRepository().updateTraining(training!!)
            // The upload broadcast goes out only while uploading is enabled. The record is
            // saved either way.
            if (AppSettings.instance.isUploadEnabled) {
                val intent = Intent()
                intent.action = "com.training.ai.upload_action"
                intent.putExtra("tid", training?.id)
                sendBroadcast(intent, "$packageName.permission.INTERNAL_BROADCAST")
            }
            // post runs the count refresh on the thread that owns the view, which lets the
            // background task update the TextView.
            finishTimesView?.post {
                val finished = TrainingRepository().countFinished()
                finishTimesView?.text = finished.toString()
            }
        }))
    }

    override fun onBackPressed() {
        // Only a finished drawing returns the training id. Any other exit returns the bare result
        // code.
        if (resultCode == 3002) {
            val intent = Intent()
            intent.putExtra("tid", training!!.id)
            setResult(resultCode, intent)
        } else {
            setResult(resultCode)
        }
        finish()
        overridePendingTransition(0, R.anim.activity_bottom_out)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer when the activity is destroyed.
        timerView?.stop()
    }

    private fun setupLottieAnimation() {
        lottieView = findViewById(R.id.lottie_view)
        // On start, the animation locks the buttons, marks the reference image selected and shows
        // the "great" title. On end, it hides itself, re-enables next and moves on.
        // loadNextTraining may then disable next again when one or no trainings remain.
        lottieView?.addAnimatorListener(object : EmptyAnimatorListener() {
            override fun onAnimationStart(animation: Animator) {
                replayButton?.isEnabled = false
                replayText?.isEnabled = false
                doneButton?.isEnabled = false
                doneText?.isEnabled = false
                nextButton?.isEnabled = false
                nextText?.isEnabled = false
                imageView?.isSelected = true
                showGreatText()
            }

            override fun onAnimationEnd(animation: Animator) {
                lottieView?.visibility = View.INVISIBLE
                nextButton?.isEnabled = true
                nextText?.isEnabled = true
                loadNextTraining()
            }
        })
    }

    private fun loadNextTraining() {
        val pendingIds = TrainingRepository().getPendingIds()
        // With nothing pending, the activity leaves. The first time it shows the all-done dialog
        // and leaves when that is dismissed, and it records the flag so later runs exit at once.
        if (pendingIds.size == 0) {
            nextButton?.isEnabled = false
            nextText?.isEnabled = false
            if (PreferenceHelper.getBoolean(this, "show_all_done", true)) {
                TrainingDoneDialog(this).withDismissListener(DialogInterface.OnDismissListener {
                    this@TrainActivity.onBackPressed()
                }).show()
                PreferenceHelper.putBoolean(this, "show_all_done", false)
            } else {
                this@TrainActivity.onBackPressed()
            }
            return
        }
        // A single pending training can still be loaded, but nothing would follow it, so next is
        // disabled.
        if (pendingIds.size == 1) {
            nextButton?.isEnabled = false
            nextText?.isEnabled = false
        }
        // Picks a uniformly random pending id. The current training is replaced only when the
        // slide ends, so saving and prompts keep using the old one until then.
        val next = Random().nextInt(pendingIds.size)
        val nextTraining = TrainingRepository().loadTraining(pendingIds[next])
        // The placeholder's first three children are disabled so it cannot be used while it is on
        // screen. This expects at least three children.
        val tempCanvas = findViewById<ViewGroup>(R.id.temp_canvas)
        tempCanvas.getChildAt(0).isEnabled = false
        tempCanvas.getChildAt(1).isEnabled = false
        tempCanvas.getChildAt(2).isEnabled = false
        val canvasContainer = findViewById<View>(R.id.canvas_parent)
        val fullWidth = resources.displayMetrics.widthPixels.toFloat()
        // Slides the current canvas out to the left while the placeholder slides in from the right
        val animator = ValueAnimator.ofFloat(fullWidth, 0f)
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val value = animation.animatedValue as Float
                // As the value falls from the screen width to 0, the canvas moves from 0 to minus
                // the width while the placeholder moves from the width to 0. On a 1080 px screen,
                // at 540 each is half off screen.
                canvasContainer?.translationX = (value - fullWidth)
                tempCanvas.translationX = value
            }
        })
        animator.addListener(object : EmptyAnimatorListener() {
            override fun onAnimationStart(animation: Animator) {
                tempCanvas.visibility = View.VISIBLE
                tempCanvas.translationX = fullWidth
            }

            // All per-training state is reset here: canvas, undo and redo, the image's selected
            // state, timer position and visibility, color selection (reset to black) and line
            // width 2. The new training is assigned before showPrompt so the prompt names it.
            override fun onAnimationEnd(animation: Animator) {
                canvas?.clearCanvas()
                undoButton?.isEnabled = false
                redoButton?.isEnabled = false
                imageView?.isSelected = false
                canvasContainer?.translationX = 0f
                tempCanvas.visibility = View.INVISIBLE
                training = nextTraining
                showPrompt(true)
                timerView?.reset()
                timerView?.visibility = View.VISIBLE
                timerView?.translationX = 0f
                colorRecycler?.resetSelection()
                onClick(line2)
                canvas?.color = Color.BLACK
            }
        })
        // The slide lasts 600 ms and slows strongly towards the end.
        animator.duration = 600
        animator.interpolator = DecelerateInterpolator(2f)
        animator.start()
    }

    /**
     * Builds either the start prompt or the time-up prompt around the training's display name,
     * looked up in AppSettings.stringMap by the training's name and padded with a space on each
     * side.
     */
    private fun showPrompt(start: Boolean) {
        val prefix = if (start) getString(R.string.training_teach_me_1) else getString(R.string.training_time_up_1)
        val suffix = if (start) getString(R.string.training_teach_me_2) else getString(R.string.training_time_up_2)
        val name = " " + AppSettings.instance.stringMap!![training!!.name] + " "
        val builder = SpannableString(prefix + name + suffix)
        // The blue, enlarged span covers the padded name. With a 5-char prefix and " cat " it runs
        // from 5 to 10.
        val end = prefix.length + name.length
        builder.setSpan(ForegroundColorSpan(Color.argb(255, 51, 145, 255)), prefix.length, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        builder.setSpan(RelativeSizeSpan(1.125f), prefix.length, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        titleView?.text = builder
    }

    /**
     * Replaces the title with the "great" string, enlarged by 1.375 over its whole length.
     */
    private fun showGreatText() {
        val content = getString(R.string.training_great)
        var sizeSpan = RelativeSizeSpan(1.375f)
        val builder = SpannableString(content)
        builder.setSpan(sizeSpan, 0, builder.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        titleView?.text = builder
    }
}
