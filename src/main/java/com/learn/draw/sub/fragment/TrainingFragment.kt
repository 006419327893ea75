/*
 * Shows the visible trainings in a recycler view, sorted by a comma-separated name order saved in
 * preferences, above a level header and progress bar computed from the finished count. initData
 * and reloadAndScrollTo both reload from TrainingRepository, sort, hand the list to the recycler
 * and refresh the progress. Tapping an unfinished item, pressing start, or replaying from
 * TrainingDialog all launch TrainActivity with the training id under "id". For a finished item,
 * onProgress opens the dialog and stores selectedPosition, which canSelect reads when the dialog
 * replies with CODE_REPLAY.
 */
package com.learn.draw.sub.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.learn.draw.sub.R
import com.learn.draw.sub.activity.TrainActivity
import com.learn.draw.sub.callback.Progressable
import com.learn.draw.sub.callback.Selectable
import com.learn.draw.sub.database.entity.Training
import com.learn.draw.sub.database.repository.TrainingRepository
import com.learn.draw.sub.dialog.TrainingDescDialog
import com.learn.draw.sub.dialog.TrainingDialog
import com.learn.draw.sub.util.PreferenceHelper
import com.learn.draw.sub.view.recycler.TrainingRecyclerView
import java.util.Collections
import java.util.Random

/**
 * Registers itself as the recycler's listener and as TrainingDialog's click listener, so item taps
 * reach onProgress and dialog replies reach canSelect.
 */
class TrainingFragment : BaseFragment(), View.OnClickListener, Selectable, Progressable {
    private var recyclerView: TrainingRecyclerView? = null
    /**
     * Null until initData or reloadAndScrollTo runs; onProgress and canSelect dereference it with
     * !!, so one of those must come first.
     */
    private var trainings: List<Training>? = null
    /**
     * Only meaningful after onProgress has opened the dialog for a finished item; it stays 0
     * before that.
     */
    private var selectedPosition = 0
    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null
    private var gradeText: TextView? = null
    private var gradeLinear: LinearLayout? = null
    override fun createView(): View? {
        val view = inflater?.inflate(R.layout.fragment_training, null)
        recyclerView = view?.findViewById(R.id.recycler_view)
        view?.findViewById<View>(R.id.desc_img)?.setOnClickListener(this)
        view?.findViewById<View>(R.id.start)?.setOnClickListener(this)
        progressBar = view?.findViewById(R.id.progress_bar)
        progressText = view?.findViewById(R.id.progress_text)
        gradeLinear = view?.findViewById(R.id.grade_linear)
        gradeText = view?.findViewById(R.id.grade)
        return view
    }

    override fun initData() {
        val db = TrainingRepository()
        trainings = db.getVisibleTrainings()
        // Sorts in place, so the recycler receives the already ordered instance.
        sortByOrder(trainings!!)
        recyclerView?.data = trainings!!
        recyclerView?.listener = this
        updateProgress()
    }

    override fun onProgress(position: Int) {
        val training = trainings!![position]
        if (training.isFinished) {
            TrainingDialog(context!!).bindTrain(training).withClickListener(this).show()
            // Remembered so canSelect can start this training when the dialog reports
            // CODE_REPLAY.
            selectedPosition = position
        } else {
            val intent = Intent(context, TrainActivity::class.java)
            intent.putExtra("id", training.id)
            // Started from the host activity with request code 1007, so the result goes to the
            // activity's onActivityResult and not to this fragment's.
            activity!!.startActivityForResult(intent, 1007)
            activity!!.overridePendingTransition(
                R.anim.activity_bottom_in,
                R.anim.activity_bottom_in_bg
            )
        }
    }

    override fun canSelect(position: Int): Boolean {
        // The position argument doubles as a reply code from the dialog; any other value simply
        // allows the selection.
        if (position == CODE_REPLAY) {
            val training = trainings!![selectedPosition]
            val intent = Intent(context, TrainActivity::class.java)
            intent.putExtra("id", training.id)
            activity!!.startActivityForResult(intent, 1007)
            activity!!.overridePendingTransition(
                R.anim.activity_bottom_in,
                R.anim.activity_bottom_in_bg
            )
        }
        return true
    }

    private fun sortByOrder(list: List<Training>) {
        val order = PreferenceHelper.getString(context!!, "order_word", "")
            .split(",")
        Collections.sort(list, OrderComparator(order))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.desc_img -> {
                TrainingDescDialog(context!!).show()
            }

            R.id.start -> {
                // Picks one pending id uniformly at random; when none are pending, the button does
                // nothing.
                val pendingIds = TrainingRepository().getPendingIds()
                if (pendingIds.size > 0) {
                    val index = Random().nextInt(pendingIds.size)
                    val intent = Intent(context, TrainActivity::class.java)
                    intent.putExtra("id", pendingIds[index])
                    activity!!.startActivityForResult(
                        intent,
                        1007
                    )
                    activity!!.overridePendingTransition(
                        R.anim.activity_bottom_in,
                        R.anim.activity_bottom_in_bg
                    )
                }
            }
        }
    }

    /**
     * Repeats initData's steps but calls updateData instead of replacing data. The loop does not
     * break, so if several items share the id, the last match is the one scrolled to.
     */
    fun reloadAndScrollTo(id: Long?) {
        val db = TrainingRepository()
        trainings = db.getVisibleTrainings()
        sortByOrder(trainings!!)
        // 刷新数据
        recyclerView?.updateData(trainings!!)
        recyclerView?.listener = this
        updateProgress()
        // 滚动到 id 对应的项
        if (id != null) {
            for (i in trainings!!.indices) {
                if (trainings!![i].id == id) {
                    recyclerView?.scrollToPosition(i)
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateProgress() {
        val db = TrainingRepository()
        val visible = db.countVisible()
        val finished = db.countFinished()
        // 判断等级
        var level = 1
        var max = 20
        // The level threshold is level*(level+1)*10, giving 20, 60, 120, 200 and so on. Example:
        // finished=65 goes to level 2 (max 60), then level 3 (max 120), and stops.
        while (finished >= max) {
            level++
            max = (level + 1) * level * 10
        }
        // This is the previous level's threshold (0 for level 1); for level 3 it is 60, so
        // progress reads 5/60.
        val min = (level - 1) * level * 10
        gradeLinear?.also {
            // The level is split into base-3 digits, with every 27 shown as one top icon. Example:
            // level 14 gives 0, 1, 1 and 2, so four icons.
            val level3 = level / 27
            val level2 = level % 27 / 9
            val level1 = level % 9 / 3
            val level0 = level % 3
            val sum = level0 + level1 + level2 + level3
            // The child count is matched to sum so the icon indices below line up; surplus views
            // are trimmed from the end.
            if (it.childCount < sum) {
                repeat(sum - it.childCount) { _ ->
                    val child = ImageView(context!!)
                    it.addView(child)
                }
            } else if (it.childCount > sum) {
                val count = it.childCount - sum
                it.removeViews(sum, count)
            }
            // The icons are filled from the highest tier to the lowest, each group starting after
            // the previous ones.
            repeat(level3) { index ->
                (it.getChildAt(index) as ImageView).setImageResource(R.drawable.ic_training_level_4)
            }
            repeat(level2 ) { index ->
                (it.getChildAt(level3 + index) as ImageView).setImageResource(R.drawable.ic_training_level_3)
            }
            repeat(level1) { index ->
                (it.getChildAt(level3 + level2 + index) as ImageView).setImageResource(R.drawable.ic_training_level_2)
            }
            repeat(level0) { index ->
                (it.getChildAt(level3 + level2 + level1 + index) as ImageView).setImageResource(R.drawable.ic_training_level_1)
            }
            gradeText?.text = "Lv $level"
        }
        val progress = finished - min
        val total = max - min
        if (visible == finished) {
            // Disabled once every visible training is finished; nothing here turns it back on.
            view?.findViewById<View>(R.id.start)?.isEnabled = false
        }
        progressText?.text = "$progress/$total"
        // Scaled by 1000; with 5 of 60 done this is 83.
        progressBar?.progress = progress * 1000 / total
    }

    /**
     * A name's rank is its index in order, or order.size if it is absent, minus 10000 when
     * finished. Example: with order [a, b], finished b gives -9999, unfinished a gives 0 and an
     * unlisted one gives 2.
     */
    private class OrderComparator(private val order: List<String>) : Comparator<Training> {
        override fun compare(o1: Training, o2: Training): Int {
            var index1 = order.indexOf(o1.name)
            var index2 = order.indexOf(o2.name)
            index1 = if (index1 == -1) order.size else index1
            index2 = if (index2 == -1) order.size else index2
            index1 = if (o1.isFinished) index1 - 10000 else index1
            index2 = if (o2.isFinished) index2 - 10000 else index2
            return index1 - index2
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Compared against canSelect's position argument to tell a replay reply from an ordinary
         * selection.
         */
        private const val CODE_REPLAY = 28
    }
}
