/*
 * Shows the user's saved works in a list and turns events from the list and from the dialogs it
 * opens into actions, all through canSelect. The main shared state is selectedPosition.
 * onWidthChanged sets it when it opens an item's dialog, and canSelect, onDismiss and the reward
 * path in setActive then act on the work at that index. pendingToggle holds a requested collect
 * toggle until a dialog is dismissed. videoPending and videoRequested follow a rewarded video from
 * its request in canSelect to the unlock in setActive. initData uses the views found in createView
 * and registers a reward listener, which onDestroyView removes.
 */
package com.learn.draw.sub.fragment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewTreeObserver
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.ew.sdk.SDKAgent
import com.ixtafen.common.FollowDialog
import com.learn.draw.sub.App
import com.learn.draw.sub.R
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.activity.DrawActivity
import com.learn.draw.sub.activity.MainActivity
import com.learn.draw.sub.activity.ShareActivity
import com.learn.draw.sub.callback.Activatable
import com.learn.draw.sub.callback.Selectable
import com.learn.draw.sub.callback.SizeListener
import com.learn.draw.sub.dialog.ContinueDialog
import com.learn.draw.sub.dialog.DeleteConfirmDialog
import com.learn.draw.sub.dialog.NewPicDialog
import com.learn.draw.sub.dialog.SubscribeDialog
import com.learn.draw.sub.dialog.UnlockDialog
import com.learn.draw.sub.database.entity.Work
import com.learn.draw.sub.database.repository.PictureRepository
import com.learn.draw.sub.database.repository.WorkRepository
import com.learn.draw.sub.util.ImageLoader
import com.learn.draw.sub.view.recycler.WorkRecyclerView
import com.umeng.analytics.MobclickAgent
import java.io.File
import java.util.ArrayList

/**
 * The fragment passes itself as the listener to the list (setPicListener) and to every dialog it
 * opens, so their clicks come back into canSelect and their dismissals into onDismiss.
 */
class WorksFragment : BaseFragment(), DialogInterface.OnDismissListener, Activatable, Selectable, SizeListener {

    private var recyclerView: WorkRecyclerView? = null
    private var emptyView: View? = null

    /**
     * Set by onHeightChanged and replayed by initData after layout; 0 means there is nothing to
     * restore.
     */
    private var scrollOffset = 0
    /**
     * Indices here are adapter positions, so each insert, remove or move is followed by the
     * matching notify call on the adapter.
     */
    private var works: ArrayList<Work>? = null
    /** recycle item position for a wait choice  */
    private var selectedPosition = 0

    /**
     * Flipped by events 1 and 11, then applied and cleared in onDismiss; two flips before a
     * dismiss cancel out.
     */
    private var pendingToggle = false
    private var videoPending = false
    /**
     * videoPending is cleared after 5 s or on release/setActive, while videoRequested stays set
     * until setActive consumes it.
     */
    private var videoRequested = false

    override fun createView(): View? {
        val view = inflater?.inflate(R.layout.fragment_works, null)
        // The cast is non-null, so the inflated layout must contain recycler_view as a
        // WorkRecyclerView.
        recyclerView = view?.findViewById<View>(R.id.recycler_view) as WorkRecyclerView
        emptyView = view?.findViewById(R.id.nothing)
        // Requires the host activity to be MainActivity.
        view?.findViewById<View>(R.id.add_new)?.setOnClickListener {
            (activity as MainActivity).selectHomeTab()
        }

        return view
    }

    override fun initData() {
        works = WorkRepository().getAllWorks()

        // works!! assumes getAllWorks returned a list.
        recyclerView?.setData(works!!, activity as Activity)
        recyclerView?.setPicListener(this)
        if (works?.isNotEmpty() == true) {
            // Restore the last scroll offset once the list is laid out
            if (scrollOffset != 0) {
                // Copied so the deferred scroll uses the offset as it was when the listener was
                // added.
                val offset = scrollOffset
                val observer = recyclerView?.viewTreeObserver
                observer?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        recyclerView?.scrollBy(0, offset)
                        // Removing the listener makes the restore run once; otherwise every later
                        // layout pass would scroll again.
                        recyclerView?.viewTreeObserver?.removeGlobalOnLayoutListener(this)
                    }
                })
            }
        } else {
            emptyView?.visibility = View.VISIBLE
            recyclerView?.visibility = View.INVISIBLE
        }

        // Registered here and removed in onDestroyView, so the listener lives only as long as the
        // view.
        App.getInstance()?.adDispatcher?.addRewardListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        App.getInstance()?.adDispatcher?.removeRewardListener(this)
    }

    /**
     * Every branch ends by returning true, so the result does not tell the caller whether the
     * event did anything. works.get throws if selectedPosition is outside the list.
     */
    override fun canSelect(event: Int): Boolean {
        val work = works?.get(selectedPosition)
        if (work != null) {
            when (event) {
                1, 11 -> {
                    pendingToggle = !pendingToggle
                }
                2, 3, 4 -> {
                    val picRepo = PictureRepository()
                    val pic = picRepo.loadPicture(work.pictureId)
                    if (pic != null) {
                        // The event picks the DrawActivity mode: event 3 gives 0, event 4 gives 1,
                        // and event 2 keeps 2.
                        val mode: Int = when (event) {
                            2 -> 2
                            3 -> 0
                            else -> 1
                        }
                        val intent = Intent(context, DrawActivity::class.java)
                        intent.putExtra("pid", pic.id)
                        intent.putExtra("mode", mode)
                        // The request code is also sent as an extra, alongside the one given to
                        // startActivityForResult.
                        intent.putExtra("requestCode", 1001)
                        activity?.startActivityForResult(intent, 1001)
                        activity?.overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg)
                    }
                }
                10 -> {
                    val pic = PictureRepository().loadPicture(work.pictureId)
                    if (pic != null) {
                        // The picture's own image under filesDir. For example, number 12 gives
                        // <filesDir>/svg/svg_12.png.
                        val filePath = context!!.filesDir.absolutePath + File.separator + "svg" + File.separator + "svg_" + pic.number + ".png"
                        pendingToggle = false
                        // The locked path runs only when the picture is neither unlocked nor free
                        // and the sticker setting is off.
                        if (!pic.isUnlocked && !pic.isFree && !AppSettings.instance.isStickerEnabled) {
                            pic.markAsSeen()
                            // When FollowDialog.show returns false, the unlock dialog is shown in
                            // its place.
                            if (!FollowDialog.show(activity!!, R.layout.dialog_follow, R.array.follow_array, View.OnClickListener { v ->
                                        if (v.id == android.R.id.button1) {
                                            // The work is re-read at click time, so it uses
                                            // whatever selectedPosition holds then; the picture is
                                            // unlocked, saved, and its dialog reopened through
                                            // onWidthChanged.
                                            val w = works?.get(selectedPosition)
                                            val p = PictureRepository().loadPicture(w?.pictureId ?: 0L)
                                            if (p != null) {
                                                p.unlock()
                                                PictureRepository().updatePicture(p)
                                                onWidthChanged(selectedPosition)
                                            }
                                            val position = selectedPosition
                                            // The position is captured so that a selection change
                                            // during the 10 s delay doesn't change which item is
                                            // reopened.
                                            recyclerView?.postDelayed({ onWidthChanged(position) }, 10000L)
                                        }
                                    })) {
                                pendingToggle = false
                                UnlockDialog(context!!).loadImage(filePath)
                                        .setCollected(null)
                                        .withClickListener(this)
                                        .withDismissListener(this)
                                        .show()
                            }
                            // Returning here means a locked picture never reaches NewPicDialog.
                            return true
                        }
                        pendingToggle = false
                        NewPicDialog(context!!).loadImage(filePath)
                                .setCollected(null)
                                .withClickListener(this)
                                .withDismissListener(this)
                                .show()
                    }
                }
                13 -> {
                    // The work leaves the list before the adapter is told, and notifyItemRemoved
                    // uses the old selectedPosition; an emptied list switches to the placeholder
                    // instead.
                    works?.remove(work)
                    if (works?.isNotEmpty() == true) {
                        recyclerView?.adapter?.notifyItemRemoved(selectedPosition)
                    } else {
                        recyclerView?.visibility = View.INVISIBLE
                        emptyView?.visibility = View.VISIBLE
                    }
                    val workRepo = WorkRepository()
                    val picRepo = PictureRepository()
                    val pic = picRepo.loadPicture(work.pictureId)
                    // The cached image is evicted before the work's record is deleted.
                    ImageLoader.getInstance().evict(work.filePath)
                    workRepo.deleteWork(work)
                    // Only if the picture was showing this work's file: it is repointed to its
                    // newest remaining work, or else to its base image. For example, deleting the
                    // only work of picture number 12 sets filePath to <filesDir>/svg/svg_12.png.
                    if (pic != null && pic.filePath == work.filePath) {
                        val latestWork = workRepo.findLatestWorkById(pic.id)
                        if (latestWork == null) {
                            pic.filePath = context!!.filesDir.absolutePath + File.separator + "svg" + File.separator + "svg_" + pic.number + ".png"
                        } else {
                            pic.filePath = latestWork.filePath
                        }
                        picRepo.updatePicture(pic)

                        (activity as MainActivity).refreshFragments(2004, pic.id)
                    }
                }
                9 -> {
                    val intent = Intent(context, ShareActivity::class.java)
                    // ShareActivity is given only the work id.
                    intent.putExtra("wid", work.id)
                    activity?.startActivity(intent)
                    activity?.overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg)
                }

                12 -> {
                    val intent = Intent(context, DrawActivity::class.java)
                    // Opening by work id with request code 1002 sets this apart from the
                    // picture-based opening in events 2, 3 and 4, which uses 1001.
                    intent.putExtra("wid", work.id)
                    intent.putExtra("requestCode", 1002)
                    activity?.startActivityForResult(intent, 1002)
                    activity?.overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg)
                }
                6 -> {
                    SubscribeDialog(context!!).withClickListener(activity as MainActivity).show()
                }
                5 -> {
                    // Nothing happens when no video is available. Otherwise both flags are set,
                    // and videoPending alone is cleared after 5 s.
                    if (SDKAgent.hasVideo("main")) {
                        videoPending = true
                        videoRequested = true
                        recyclerView?.postDelayed({
                            videoPending = false
                        }, 5000)
                        SDKAgent.showVideo("main")
                    }
                }
                8 -> {
                    DeleteConfirmDialog(context!!).withClickListener(this).show()
                }
            }
        }
        return true
    }

    /**
     * Despite its name, this makes position the selected item and opens ContinueDialog for its
     * work, but only if the work's picture still loads. Both the list and the unlock paths call
     * it.
     */
    override fun onWidthChanged(position: Int) {
        val work = works?.get(position)
        if (work != null) {
            selectedPosition = position
            if (PictureRepository().loadPicture(work.pictureId) != null) {
                ContinueDialog(context!!).setCollected(null)
                        .setImagePath(work.imagePath)
                        .setImagePath(work.preview)
                        .withClickListener(this)
                        .withDismissListener(this)
                        .show()
                // Cleared after the dialog opens, so a toggle flipped before this point is not
                // applied when this dialog closes.
                pendingToggle = false
            }
        }
    }

    /**
     * Applies a pending toggle by inverting the picture's isCollected (true becomes false), then
     * saves it and tells MainActivity to refresh.
     */
    override fun onDismiss(dialog: DialogInterface) {
        if (pendingToggle) {
            pendingToggle = false
            val work = works?.get(selectedPosition)
            if (work != null) {
                val pic = PictureRepository().loadPicture(work.pictureId)
                if (pic != null) {
                    pic.isCollected = !pic.isCollected
                    PictureRepository().updatePicture(pic)
                    (activity as MainActivity).refreshFragments(2001, pic.id)
                }
            }
        }
    }

    override fun onHeightChanged(height: Int) {
        // Stored only; initData applies it the next time it runs with a non-empty list.
        scrollOffset = height
    }

    override fun release() {
        videoPending = false
    }

    /**
     * When the fragment becomes active after a video was requested, it logs the success and,
     * posted to the list's queue, unlocks the selected work's picture and reopens its dialog.
     * videoRequested is reset on every call, so the unlock happens once per request.
     */
    override fun setActive(active: Boolean) {
        videoPending = false
        if (videoRequested && active) {
            MobclickAgent.onEvent(context, "video_ad_unlock_success")

            val adEvent = AdjustEvent("ADJUST_EVENT_TOKEN")
            Adjust.trackEvent(adEvent)
            recyclerView?.post {
                val work = works?.get(selectedPosition)
                if (work != null) {
                    val pic = PictureRepository().loadPicture(work.pictureId)
                    if (pic != null) {
                        pic.unlock()
                        PictureRepository().updatePicture(pic)
                        onWidthChanged(selectedPosition)
                    }
                }
            }
        }
        videoRequested = false
    }

    /**
     * The new work goes in at index 0. The placeholder is swapped back for the list if it was
     * showing, even if the work didn't load.
     */
    fun addWork(workId: Long?) {
        val work = WorkRepository().loadWork(workId)
        if (work != null) {
            works?.add(0, work)
            recyclerView?.adapter?.notifyItemInserted(0)
        }
        if (emptyView?.visibility == View.VISIBLE) {
            recyclerView?.visibility = View.VISIBLE
            emptyView?.visibility = View.INVISIBLE
        }
    }

    fun moveWorkToTop(workId: Long?) {
        var update = false
        if (works != null) {
            for (i in works!!.indices) {
                val work = works!![i]
                if (work.id == workId) {
                    // Reloaded so the top entry has the stored state; if the reload fails, the old
                    // object is kept.
                    var latestWork: Work? = WorkRepository().loadWork(workId)
                    works?.removeAt(i)
                    works?.add(0, latestWork ?: work)
                    recyclerView?.adapter?.notifyItemMoved(i, 0)
                    recyclerView?.adapter?.notifyItemChanged(0)
                    update = true
                }
            }
        }
        if (update) {
            // After any move, the whole list is reloaded from the repository anyway.
            refreshList()
        }
    }

    /**
     * Replaces works with a fresh query and hands the same list to the view. The list and
     * placeholder swap only when emptiness changes; the adapter is told everything changed.
     */
    fun refreshList() {
        works = WorkRepository().getAllWorks()
        recyclerView?.works = works
        if (works != null && works!!.isEmpty() && (emptyView == null || emptyView!!.visibility != View.VISIBLE)) {
            recyclerView?.visibility = View.INVISIBLE
            emptyView?.visibility = View.VISIBLE
        } else if (works != null && works!!.isNotEmpty() && emptyView != null && emptyView!!.visibility == View.VISIBLE) {
            recyclerView?.visibility = View.VISIBLE
            emptyView?.visibility = View.INVISIBLE
        }
        recyclerView?.adapter?.notifyDataSetChanged()
    }
}
