/*
 * Shows the visible eraser pictures from PictureRepository in a PicRecyclerView, and swaps in an
 * empty view when that list has nothing in it. Tapping an item calls onWidthChanged, which stores
 * selectedIndex and opens a continue, new-picture, follow or unlock dialog, depending on whether a
 * saved work exists and on the picture's lock state. Dialog buttons come back through canSelect as
 * type codes. Types 1, 7 and 11 flip pendingToggle; onDismiss then removes the picture, flips its
 * collected flag, saves it and calls MainActivity. A rewarded video sets videoRewardPending, and
 * the next setActive(true) unlocks the selected picture and reopens its dialog.
 */
package com.learn.draw.sub.fragment

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.view.View
import android.view.ViewTreeObserver
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.ew.sdk.SDKAgent
import com.ixtafen.common.FollowDialog
import com.learn.draw.sub.App
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.activity.DrawActivity
import com.learn.draw.sub.activity.MainActivity
import com.learn.draw.sub.activity.ShareActivity
import com.learn.draw.sub.callback.Activatable
import com.learn.draw.sub.callback.Selectable
import com.learn.draw.sub.callback.SizeListener
import com.learn.draw.sub.database.entity.Picture
import com.learn.draw.sub.database.repository.PictureRepository
import com.learn.draw.sub.database.repository.WorkRepository
import com.learn.draw.sub.dialog.ContinueDialog
import com.learn.draw.sub.dialog.NewPicDialog
import com.learn.draw.sub.dialog.SubscribeDialog
import com.learn.draw.sub.dialog.UnlockDialog
import com.learn.draw.sub.view.recycler.PicRecyclerView
import com.umeng.analytics.MobclickAgent
import java.io.File

class CollectionFragment : BaseFragment(), android.content.DialogInterface.OnDismissListener, Activatable, Selectable, SizeListener {

    private var recyclerView : PicRecyclerView? = null
    private var emptyView : View? = null
    /**
     * Set by toggle buttons in canSelect and consumed by onDismiss. Each path that opens a dialog
     * clears it first, so a toggle left over from an earlier dialog is never applied.
     */
    private var pendingToggle = false
    /**
     * Stays true from showing a rewarded video until the next setActive call, which treats an
     * activation with this flag set as a finished reward.
     */
    private var videoRewardPending = false
    /**
     * Index into pics of the last tapped item. canSelect, onDismiss, setActive and unlockByFollow
     * all act on the picture at this index, so onWidthChanged must set it before any of them run.
     */
    private var selectedIndex : Int = 0
    private var waitingForVideo : Boolean = false
    private var pics : java.util.ArrayList<Picture>? = null
    private var handler : Handler? = null
    /**
     * Holds the last value passed to onHeightChanged. initData scrolls by it after layout, to
     * restore the list position when the view is rebuilt.
     */
    private var scrollOffset : Int = 0
    
    override fun createView():View? {
        val root : View? = inflater?.inflate(R.layout.fragment_collected, null)
        // Caches the list and empty-state views, which the other methods swap between visible and
        // invisible.
        recyclerView = root?.findViewById(R.id.recycler_view) as PicRecyclerView
        emptyView = root?.findViewById(R.id.nothing)
        return root
    }

    /**
     * Loads the list, registers this fragment as the item listener and picks the list or the empty
     * state. The handler is created here, so posts made later by canSelect, setActive and
     * unlockByFollow do nothing until initData has run.
     */
    override fun initData() {
        recyclerView?.hasAd = false
        recyclerView?.showCollect = false
        pics = PictureRepository().getVisibleEraserPictures()
        recyclerView?.setData(pics!!, activity as Activity)
        recyclerView?.setPicListener(this, null)
        if (pics == null || pics!!.isEmpty()){
            emptyView?.visibility = View.VISIBLE
            recyclerView?.visibility = View.INVISIBLE
        }else if (scrollOffset != 0){
            // The offset is copied so the listener scrolls by the value that held at registration,
            // even if onHeightChanged changes scrollOffset before layout.
            val offset : Int = scrollOffset
            // restore the saved scroll offset once the list has been laid out
            recyclerView?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
                override fun onGlobalLayout() {
                    recyclerView?.scrollBy(0, offset)
                    // Dropping the listener after the first pass stops later layouts from
                    // scrolling again and adding to the offset.
                    recyclerView?.viewTreeObserver?.removeGlobalOnLayoutListener(this)
                }
            })
        }
        handler = Handler()
        // Registers for reward callbacks; onDestroyView removes this registration again.
        App.instance?.adDispatcher?.addRewardListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        App.instance?.adDispatcher?.removeRewardListener(this)
    }

    override fun onHeightChanged(height: Int) {
        this.scrollOffset = height
    }

    /**
     * Chooses which dialog to show for the tapped item. For example, a picture with no saved work,
     * no preView, not free or unlocked and stickers off gets a follow prompt; UnlockDialog opens
     * only if FollowDialog.show returns false. A saved work always gets ContinueDialog, whatever
     * its lock state.
     */
    override fun onWidthChanged(position: Int) {
        val picture : Picture = pics?.get(position) ?: return
        val repository = WorkRepository()
        val w = repository.findLatestWorkById(picture.id)
        selectedIndex = position
        if (w == null) {
            if (picture.preView == null) {
                // Makes sure the svg folder under filesDir exists, so the preview path built next
                // lies inside a real directory.
                val file = File(context!!.filesDir, "svg")
                if (!file.exists())
                    file.mkdir()
                // For example, picture number 12 gives filesDir/svg/svg_12.png. Case 10 in
                // canSelect builds the same path.
                val preView = file.absolutePath + File.separator + "svg_" + picture.number + ".png"
                // Free or unlocked pictures, or any with stickers enabled, open straight
                // away. Others ask for a follow first and show UnlockDialog only when
                // FollowDialog.show returns false.
                if (picture.isFree || picture.isUnlocked || AppSettings.instance.isStickerEnabled) {
                    pendingToggle = false
                    NewPicDialog(context!!)
                        .loadPicture(picture, preView)
                        .setCollected(true)
                        .withClickListener(this)
                        .withDismissListener(this)
                        .show()
                } else {
                    picture.markFollowPrompt()
                    if (!FollowDialog.show(activity!!, R.layout.dialog_follow, R.array.follow_array,
                            View.OnClickListener { if (it.id == android.R.id.button1) unlockByFollow() })) {
                        pendingToggle = false
                        UnlockDialog(context!!)
                                .loadPicture(picture, preView)
                                .setCollected(true)
                                .withClickListener(this)
                                .withDismissListener(this)
                                .show()
                    }
                }
            } else {
                // Same unlock test as above, but the stored preView image is shown instead of a
                // generated path.
                if (picture.isFree || picture.isUnlocked || AppSettings.instance.isStickerEnabled) {
                    pendingToggle = false
                    NewPicDialog(context!!)
                        .loadImage(picture.preView)
                        .setCollected(true)
                        .withClickListener(this)
                        .withDismissListener(this)
                        .show()
                } else {
                    picture.markFollowPrompt()
                    if (!FollowDialog.show(activity!!, R.layout.dialog_follow, R.array.follow_array,
                            View.OnClickListener { if (it.id == android.R.id.button1) unlockByFollow() })) {
                        pendingToggle = false
                        UnlockDialog(context!!)
                                .loadImage(picture.preView)
                                .setCollected(true)
                                .withClickListener(this)
                                .withDismissListener(this)
                                .show()
                    }
                }
            }
        } else {
            pendingToggle = false
            // A saved work exists, so the user is offered the chance to continue it, with the
            // delete button hidden.
            ContinueDialog(context!!)
                .hideDeleteButton()
                .setCollected(w.isCollected)
                .setCollected(true)
                .setImagePath(w.preview)
                .withClickListener(this)
                .withDismissListener(this)
                .show()
        }
    }

    /**
     * Handles the dialog button codes for the picture at selectedIndex. It returns true in every
     * case, including a null list and the early returns when no work is found.
     */
    override fun canSelect(type : Int) : Boolean {
        val picture : Picture = pics?.get(selectedIndex) ?: return true
        when(type){
            1, 7, 11->{
                pendingToggle = !pendingToggle
            }
            2, 3, 4->{
                // Maps the button code to DrawActivity's mode extra: 2 gives 2, 3 gives 0 and 4
                // gives 1.
                val mode = when(type) {
                    2-> 2
                    3-> 0
                    else-> 1
                }
                val intent = Intent(context, DrawActivity::class.java)
                intent.putExtra("pid", picture.id)
                intent.putExtra("mode", mode)
                // The request code goes both into an extra and into startActivityForResult, so
                // DrawActivity can read it as well.
                intent.putExtra("requestCode", 1003)
                activity?.startActivityForResult(intent, 1003)
                activity?.overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg)
            }
            5->{//5-视频解锁
                // Acts only when the "main" placement has a video ready; otherwise nothing happens
                // and no reward is left pending.
                if (SDKAgent.hasVideo("main")){
                    waitingForVideo = true
                    videoRewardPending = true
                    // waitingForVideo drops back to false after 5 s, or sooner via setActive or
                    // release.
                    handler?.postDelayed({
                        waitingForVideo = false
                    }, 5000)
                    SDKAgent.showVideo("main")
                }
            }
            6-> {//订阅解锁
                SubscribeDialog(context!!)
                    .withClickListener(activity as MainActivity)
                    .show()
            }
            9-> {//9-分享
                // Sharing needs a saved work; without one the button does nothing.
                val w = WorkRepository().findLatestWorkById(picture.id) ?: return true
                val intent = Intent(context, ShareActivity::class.java)
                intent.putExtra("wid", w.id)
                activity?.startActivity(intent)
                activity?.overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg)
            }
            10->{
                // Same preview path as onWidthChanged builds, but the svg folder is not created
                // here.
                val path = context!!.filesDir.absolutePath + File.separator + "svg" + File.separator + "svg_" + picture.number + ".png"
                pendingToggle = false
                when {
                    picture.isFree || picture.isUnlocked || AppSettings.instance.isStickerEnabled -> {
                        pendingToggle = false
                        NewPicDialog(context!!)
                            .loadImage(path)
                            .setCollected(true)
                            .withClickListener(this)
                            .withDismissListener(this)
                            .show()
                    }
                    else -> {
                        picture.markFollowPrompt()
                        if (!FollowDialog.show(activity!!, R.layout.dialog_follow, R.array.follow_array,
                                View.OnClickListener { if (it.id == android.R.id.button1) unlockByFollow() })) {
                            pendingToggle = false
                            UnlockDialog(context!!)
                                .loadImage(path)
                                .setCollected(true)
                                .withClickListener(this)
                                .withDismissListener(this)
                                .show()
                        }
                    }
                }
            }
            12->{
                val repository = WorkRepository()
                // Opens the latest saved work by its wid rather than by picture id.
                val work = repository.findLatestWorkById(picture.id)?: return true
                val intent = Intent(context, DrawActivity::class.java)
                intent.putExtra("requestCode", 1003)
                intent.putExtra("wid", work.id)
                activity?.startActivityForResult(intent, 1003)
                activity?.overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg)
            }
        }
        return true
    }

    /**
     * Applies a pending toggle once the dialog closes. Example: tapping collect (type 1) once sets
     * pendingToggle to true, so on dismiss the picture leaves the list, isCollected flips, the
     * picture is saved and MainActivity is notified. Tapping it twice cancels out and nothing
     * happens.
     */
    override fun onDismiss(dialog: android.content.DialogInterface?) {
        if (pendingToggle){
            pendingToggle = false
            val p = pics?.get(selectedIndex) ?: return
            // The item is removed before notifyItemRemoved, so the adapter sees the shorter list.
            // The adapter is notified only when items remain; otherwise the empty view replaces
            // the list.
            pics?.remove(p)
            p.setCollected(!p.isCollected)
            PictureRepository().updatePicture(p)
            if (pics == null || pics!!.isEmpty()){
                recyclerView?.visibility = View.INVISIBLE
                emptyView?.visibility = View.VISIBLE
            }else {
                recyclerView?.mAdapter?.notifyItemRemoved(selectedIndex)
            }
            val activity = activity as MainActivity
            // Passes code 2002 and the picture id on to MainActivity.refreshFragments.
            activity.refreshFragments(2002, p.id)
        }
    }

    override fun release() {
        waitingForVideo = false
    }

    /**
     * Any call clears waitingForVideo. The reward applies only if a video was shown and active is
     * true. videoRewardPending is then cleared in every case, so a deactivation before
     * reactivation drops the reward.
     */
    override fun setActive(active: Boolean) {
        waitingForVideo = false
        if (videoRewardPending && active) {
            MobclickAgent.onEvent(context, "video_ad_unlock_success")
            Adjust.trackEvent(AdjustEvent("YOUR_ADJUST_EVENT_TOKEN"))
            // The unlock is posted to run after setActive returns. It saves the picture, redraws
            // the row, and calls onWidthChanged to reopen the dialog, which now takes the unlocked
            // branch.
            handler?.post {
                pics?.let { list->
                    list[selectedIndex]?.let { p->
                        p.unlock()
                        PictureRepository().updatePicture(p)
                        recyclerView?.mAdapter?.notifyItemChanged(selectedIndex)
                        onWidthChanged(selectedIndex)
                    }
                }
            }
        }
        videoRewardPending = false
    }

    /**
     * Runs from button1 of the FollowDialog. It unlocks and saves at once but redraws the row only
     * after 10 seconds.
     */
    fun unlockByFollow() {
        MobclickAgent.onEvent(context, "follow_unlock")
        val picture = pics?.get(selectedIndex) ?: return
        picture.unlock()
        PictureRepository().updatePicture(picture)
        // Captures the index so that a later tap, which changes selectedIndex, does not redraw the
        // wrong row.
        val index = selectedIndex
        handler?.postDelayed({
            recyclerView?.mAdapter?.notifyItemChanged(index)
        }, 10000)
    }

    /**
     * Reloads the list and hands it to the recycler. Visibility is swapped only when it differs
     * from the current state. A null result leaves visibility alone but still notifies the
     * adapter.
     */
    fun refreshList() {
        pics = PictureRepository().getVisibleEraserPictures()
        recyclerView?.pics = pics
        if (pics != null && pics!!.isEmpty()) {
            if (emptyView == null || emptyView!!.visibility != View.VISIBLE ){
                recyclerView?.visibility = View.INVISIBLE
                emptyView?.visibility = View.VISIBLE
            }
        }else if (pics != null && !pics!!.isEmpty()) {
            if (emptyView != null && emptyView!!.visibility == View.VISIBLE){
                recyclerView?.visibility = View.VISIBLE
                emptyView?.visibility = View.INVISIBLE
            }
        }
        recyclerView?.mAdapter?.notifyDataSetChanged()
    }

    /**
     * Replaces each entry whose id equals pid with a freshly loaded copy, keeping the old entry if
     * loading returns null, and redraws every row that matched.
     */
    fun refreshPic(pid : Long?){
        pics?.let {
            val size = it.size
            for (i in 0 until size) {
                var p = it[i]
                if (p.id == pid) {
                    p = PictureRepository().loadPicture(pid) ?: p
                    it[i] = p
                    recyclerView?.mAdapter?.notifyItemChanged(i)
                }
            }
        }
    }
}
