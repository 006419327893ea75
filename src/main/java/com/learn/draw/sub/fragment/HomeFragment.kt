/*
 * Shows the home library screen. loadData reads visible pictures, special ("chosen") pictures, and
 * recent and older subjects from the repositories, then hands them to a PicRecyclerView, which
 * calls back into this fragment. Tapping a picture stores which list it came from in selectedIndex
 * and opens one of several dialogs. Those dialogs' buttons come back through canSelect, which uses
 * the same index to collect, draw, share, play a reward video or subscribe. Collection changes are
 * saved only when the dialog is dismissed, while unlocks from a reward video or the follow dialog
 * are saved and redrawn through the shared Handler. Tapping a subject opens its screen and
 * registers a receiver that hides and shows the tapped view and slides the toolbar during that
 * screen's transition.
 */
package com.learn.draw.sub.fragment

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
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
import com.learn.draw.sub.activity.SubjectActivity
import com.learn.draw.sub.activity.SubjectListActivity
import com.learn.draw.sub.callback.Activatable
import com.learn.draw.sub.callback.ItemListener
import com.learn.draw.sub.callback.Selectable
import com.learn.draw.sub.callback.SizeListener
import com.learn.draw.sub.database.entity.Picture
import com.learn.draw.sub.database.entity.Subject
import com.learn.draw.sub.database.repository.PictureRepository
import com.learn.draw.sub.database.repository.SubjectRepository
import com.learn.draw.sub.database.repository.WorkRepository
import com.learn.draw.sub.dialog.ContinueDialog
import com.learn.draw.sub.dialog.NewPicDialog
import com.learn.draw.sub.dialog.SubscribeDialog
import com.learn.draw.sub.dialog.UnlockDialog
import com.learn.draw.sub.view.recycler.PicRecyclerView
import com.umeng.analytics.MobclickAgent
import java.io.File

class HomeFragment : BaseHomeFragment(), DialogInterface.OnDismissListener, Activatable,
        ItemListener,Selectable,SizeListener  {
    /**
     * Banner scroll position reported by onItemMoved; loadData restores it after a later layout.
     */
    private var pendingPosition = 0
    /**
     * Scroll offset reported by onHeightChanged. loadData uses it to restore the list scroll, and
     * animateToolBar uses it to size the toolbar slide; at 0 the toolbar does not animate.
     */
    private var pendingOffset = 0
    private var picRecycler: PicRecyclerView? = null
    private var pics:ArrayList<Picture>? = null
    private var chosenPics:ArrayList<Picture>? = null
    private var subjects:ArrayList<Subject>? = null
    private var bannerSubjects:ArrayList<Subject>? = null
    // >= 0: index into pics; < 0: encodes the chosenPics index as -1 - index
    private var selectedIndex:Int = 0
    private var videoRunning = false
    private var handler:android.os.Handler? = null
    /**
     * True when a collect toggle is waiting to be saved. Each collect button flips it, so two taps
     * cancel out and onDismiss skips the save. Every dialog opening resets it to false.
     */
    private var dismissRefresh = false
    /**
     * Set only when a reward video is actually shown, so that setActive unlocks the selected
     * picture for that video and no other activation.
     */
    private var videoRequested = false

    /**
     * The view tapped in onItemBound; VisibilityReceiver toggles its visibility and drops it once
     * it is shown again.
     */
    private var transitionView:View? = null
    /**
     * At most one receiver is registered at a time; onItemBound replaces it and onDestroyView
     * unregisters it.
     */
    private var visibilityReceiver:BroadcastReceiver? = null

    private var toolBar:View? = null

    override fun createView(): View? {
        val view = inflater?.inflate(R.layout.fragment_home,null)
        picRecycler = view?.findViewById<View>(R.id.recycler_library) as PicRecyclerView
        toolBar = view?.findViewById(R.id.tool_bar)
        view?.findViewById<View>(R.id.menu_nav)?.setOnClickListener {
            (activity as MainActivity).openDrawer()
        }
        return view
    }


    override fun onResume() {
        super.onResume()
        picRecycler?.updateAdState(activity!!)
    }

    override fun loadData() {
        pics = PictureRepository().getVisiblePictures()
        chosenPics = PictureRepository().getSpecialPictures()
        this@HomeFragment.bannerSubjects = SubjectRepository().getRecentSubjects()
        this@HomeFragment.subjects = SubjectRepository().getOlderSubjects()
        picRecycler?.setPicListener(this,this)
        picRecycler?.hasShadow = false
        picRecycler?.setData(pics!!,bannerSubjects,subjects,chosenPics,activity as Activity)
        // Restores the scroll only when both values are non-zero; for example, position 0 with
        // offset 300 leaves the list at the top.
        if(pendingPosition != 0 && pendingOffset != 0){
            // Copied into locals so the listener scrolls by the values recorded when it was added.
            val position = pendingPosition
            val offset = pendingOffset
            picRecycler?.let {
                // The scroll waits for the next global layout, because the recycler has no
                // measured items to scroll right after setData. The listener removes itself, so
                // the restore runs once.
                it.viewTreeObserver?.addOnGlobalLayoutListener(object :ViewTreeObserver.OnGlobalLayoutListener{
                    override fun onGlobalLayout() {
                        picRecycler?.scrollBy(0,offset)
                        picRecycler?.scrollBannerBy(position)
                        picRecycler?.viewTreeObserver?.removeGlobalOnLayoutListener(this)
                    }

                })
            }
        }
        // setActive, canSelect and onFollowUnlocked post through this Handler; before loadData it
        // is null and their posts are skipped.
        handler = Handler()
        // Registers for reward callbacks (setActive/release); onDestroyView removes the
        // registration.
        App.getInstance()?.adDispatcher?.addRewardListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        visibilityReceiver?.let {
            context!!.unregisterReceiver(it)
            visibilityReceiver = null
        }
        App.getInstance()?.adDispatcher?.removeRewardListener(this)
    }

    override fun isLoading(): Boolean {
        return false
    }

    override fun onHeightChanged(offset: Int) {
        pendingOffset = offset
    }

    override fun onItemRemoved(index : Int){
        // Out-of-range or missing entries are ignored so that selectedIndex never points past the
        // list.
        if(index < 0 || index >= (chosenPics?.size ?: 0)) return
        val pic = chosenPics?.get(index) ?: return
        // Encodes the chosen-list index as negative, e.g. index 2 is stored as -3, and -1 - (-3)
        // decodes it back to 2.
        selectedIndex = -1 - index
        openPicture(pic)
    }

    override fun onWidthChanged(index : Int){
        if(index < 0 || index >= (pics?.size ?: 0)) return
        val pic = pics?.get(index) ?: return
        selectedIndex = index
        openPicture(pic)
    }

    override fun onClear() {
        activity?.startActivityForResult(Intent(context,SubjectListActivity::class.java),1005)
        activity!!.overridePendingTransition(R.anim.activity_right_in,R.anim.activity_left_out)
    }

    override fun onItemMoved(position: Int) {
        this@HomeFragment.pendingPosition = position
    }

    override fun onItemBound(
        index: Int, isBanner: Boolean, view: View,
        left: Int, top: Int, width: Int, height: Int
    ) {
        val intent = Intent(context,SubjectActivity::class.java)
        // The subject id comes from the banner list or the older-subjects list depending on which
        // was tapped; it is null if that list is null.
        intent.putExtra("sId",if(isBanner){
            bannerSubjects?.get(index)?.id
        }else{
            subjects?.get(index)?.id
        })
        // The tapped view's bounds go to the subject screen as extras, alongside the subject id.
        intent.putExtra("top",top)
        intent.putExtra("width",width)
        intent.putExtra("left",left)
        intent.putExtra("height",height)
        this.transitionView = view
        activity?.startActivityForResult(intent,1005)
        activity!!.overridePendingTransition(0,R.anim.activity_fade_exit)
        // The receiver follows the subject screen's transition and shows or hides the tapped view
        // and the toolbar in step. The one from an earlier tap is unregistered first.
        visibilityReceiver?.let { context!!.unregisterReceiver(it) }
        visibilityReceiver = VisibilityReceiver()
        val filter = IntentFilter()
        filter.addAction("com.draw_ai.translate_animator_action")
        context!!.registerReceiver(visibilityReceiver,filter)
    }

    private fun openPicture(pic: Picture) {
        // A picture that already has a saved work opens the continue dialog. Otherwise it opens a
        // new-picture dialog if it is unlocked, free or stickers are enabled, and a follow or
        // unlock offer if not.
        val work = WorkRepository().findLatestWorkById(pic.id)
        if (work == null){
            // Without a preview image, the dialog loads the picture and is given
            // filesDir/svg/svg_<number>.png as a path.
            if(pic.preView == null){
                val dir = File(context!!.filesDir,"svg")
                if(!dir.exists()){
                    dir.mkdir()
                }
                val path = dir.absolutePath + File.separator + "svg_" + pic.number + ".png"
                if((pic.hasUnlocked || pic.isFree || AppSettings.isStickerEnabled)){
                    dismissRefresh = false
                    NewPicDialog(context!!).loadPicture(pic,path).setCollected(pic.isCollected)
                            .withClickListener(this).withDismissListener(this).show()
                }else{
                    // When the follow dialog's button1 is clicked, onFollowUnlocked unlocks the
                    // picture at selectedIndex. The unlock dialog appears only if
                    // FollowDialog.show returns false.
                    pic.markPending()
                    if(!FollowDialog.show(activity!!,R.layout.dialog_follow,R.array.follow_array, View.OnClickListener{
                                    v -> if(v.id == android.R.id.button1){
                                onFollowUnlocked()
                            }
                            })){
                        dismissRefresh = false
                        UnlockDialog(context!!).loadPicture(pic,path).setCollected(pic.isCollected)
                                .withClickListener(this).withDismissListener(this).show()
                    }
                }
            }else{
                // With a preview, the same unlock rules apply, but the dialogs load the preview
                // image instead of a file path.
                if((pic.hasUnlocked || pic.isFree || AppSettings.isStickerEnabled)){
                    dismissRefresh = false
                    NewPicDialog(context!!).loadImage(pic.preView).setCollected(pic.isCollected)
                            .withClickListener(this).withDismissListener(this).show()
                }else{
                    pic.markPending()
                    if(!FollowDialog.show(activity!!,R.layout.dialog_follow,R.array.follow_array, View.OnClickListener{
                                v ->
                            if(v.id == android.R.id.button1){
                                onFollowUnlocked()
                            }
                            })){
                        dismissRefresh = false
                        UnlockDialog(context!!).loadImage(pic.preView).setCollected(pic.isCollected)
                                .withClickListener(this).withDismissListener(this).show()
                    }
                }
            }

        }
        else{
            // The continue dialog shows the work's preview and its share visibility, with the
            // delete button hidden.
            dismissRefresh = false
            ContinueDialog(context!!).hideDeleteButton().setCollected(pic.isCollected)
                    .setShareVisible(work.shareVisible).setImagePath(work.preview)
                    .withClickListener(this).withDismissListener(this).show()
        }
    }

    //selectable
    override fun canSelect(type: Int) : Boolean {
        // Decodes selectedIndex into the regular or chosen list. If the list is null, the method
        // does nothing and still returns true.
        val pic = if (selectedIndex >= 0 ) pics?.get(selectedIndex) else chosenPics?.get(-1 - selectedIndex)
        if(pic == null) return true
        when(type){
            1
                ,7
                ,11 ->{
                // Collecting only flips the in-memory flag and redraws the row. The database write
                // happens in onDismiss, and only if dismissRefresh ends up true.
                pic.isCollected = !pic.isCollected
                dismissRefresh = !dismissRefresh
                if(selectedIndex >= 0){
                    picRecycler?.notifyPicChanged(selectedIndex)
                }else{
                    picRecycler?.notifyChosenChanged(-1 - selectedIndex)
                }
            }
            2,
            3,
            4 -> {
                // Maps the button type to a drawing mode: type 2 gives mode 2, type 3 gives mode
                // 0, and type 4 gives mode 1.
                val mode = when(type){
                    2 -> 2
                    3 -> 0
                    else -> 1}
                val i = Intent(context,DrawActivity::class.java)
                i.putExtra("pid",pic.id)
                i.putExtra("mode",mode)
                // The request code is passed both as an extra and to startActivityForResult.
                i.putExtra("requestCode",1004)
                activity?.startActivityForResult(i,1004)
                activity?.overridePendingTransition(R.anim.activity_bottom_in,R.anim.activity_bottom_in_bg)
            }
            5 -> {
                // Nothing happens if no "main" video is available. Otherwise videoRequested marks
                // the video so setActive can reward it, and the Handler clears videoRunning 5000
                // ms later.
                if(SDKAgent.hasVideo("main")){
                    videoRunning = true
                    videoRequested = true
                    SDKAgent.showVideo("main")
                    handler?.postDelayed(object :Runnable{
                        override fun run() {
                            videoRunning = false
                        }
                    },5000)
                }
            }
            6 ->{
                SubscribeDialog(context!!).withClickListener(activity as MainActivity).show()
            }
            9 -> {
                // Sharing needs an existing work; without one, this type does nothing.
                val work = WorkRepository().findLatestWorkById(pic.id)
                if(work != null){
                    val i = Intent(context,ShareActivity::class.java)
                    i.putExtra("wid",work.id)
                    activity?.startActivity(i)
                    activity?.overridePendingTransition(R.anim.activity_bottom_in,R.anim.activity_bottom_in_bg)
                }
            }
            10 -> {
                // Rebuilds the same svg_<number>.png path under filesDir that openPicture uses and
                // opens it with the same unlock rules.
                val path = context!!.filesDir.absolutePath + File.separator + "svg" + File.separator + "svg_" + pic.number + ".png"
                dismissRefresh = false
                if((pic.hasUnlocked || pic.isFree || AppSettings.isStickerEnabled)){
                    NewPicDialog(context!!).loadImage(path).setCollected(pic.isCollected)
                            .withClickListener(this).withDismissListener(this).show()
                }else{
                    pic.markPending()
                    if(!FollowDialog.show(activity!!,R.layout.dialog_follow,R.array.follow_array, View.OnClickListener{
                                v ->
                            if(v.id == android.R.id.button1){
                                onFollowUnlocked()
                            }
                            })){
                        dismissRefresh = false
                        UnlockDialog(context!!).loadImage(path).setCollected(pic.isCollected)
                                .withClickListener(this).withDismissListener(this).show()
                    }

                }
            }
            12 -> {
                // Reopens the latest saved work in DrawActivity by its id; without a work, nothing
                // opens.
                val work = WorkRepository().findLatestWorkById(pic.id)
                if(work != null){
                    val intent = Intent(context,DrawActivity::class.java)
                    intent.putExtra("wid",work.id)
                    intent.putExtra("requestCode",1004)
                    activity?.startActivityForResult(intent,1004)
                    activity?.overridePendingTransition(R.anim.activity_bottom_in,R.anim.activity_bottom_in_bg)
                }
            }
        }
        // Every type, handled or not, returns true.
        return true
    }

    override fun onDismiss(di: DialogInterface) {
        // Saves only when an odd number of collect toggles happened; the flag is cleared first so
        // later dismissals do not save again.
        if(!dismissRefresh) return
        dismissRefresh = false
        if(selectedIndex >= 0){
            // Saves the changed picture, redraws its row and notifies MainActivity with the
            // picture id so other fragments can refresh.
            val pic = pics?.get(selectedIndex) ?: return
            PictureRepository().updatePicture(pic)
            picRecycler?.notifyPicChanged(selectedIndex)
            (activity as MainActivity).refreshFragments(2003,(pic.id))
        }else{
            val index = -1 - selectedIndex
            val pic = chosenPics?.get(index) ?: return
            PictureRepository().updatePicture(pic)
            picRecycler?.notifyChosenChanged(index)
            (activity as MainActivity).refreshFragments(2003,pic.id)
        }
    }

    override fun release() {
        videoRunning = false
    }
    /**
     * Any activation clears videoRunning, but only one that follows a shown video unlocks a
     * picture.
     */
    override fun setActive(value: Boolean) {
        videoRunning = false
        if(videoRequested && value){
            MobclickAgent.onEvent(context,"video_ad_unlock_success")
            Adjust.trackEvent(AdjustEvent("r7kg16"))
            // The unlock runs on the Handler. It saves the picture, redraws its row, then reopens
            // it through onWidthChanged or onItemRemoved, which now shows the unlocked dialog.
            handler?.post {
                if(selectedIndex >= 0) {
                    val pic = pics?.get(selectedIndex)
                    pic?.unlock()
                    PictureRepository().updatePicture(pic)
                    picRecycler?.notifyPicChanged(selectedIndex)
                    onWidthChanged(selectedIndex)
                }else{
                    val index = -1 - selectedIndex
                    val pic = chosenPics?.get(index)
                    pic?.unlock()
                    PictureRepository().updatePicture(pic)
                    picRecycler?.notifyChosenChanged(index)
                    onItemRemoved(index)
                }
            }
        }
        // Cleared on every call, so each shown video can unlock at most once.
        videoRequested = false
    }

    private inner class VisibilityReceiver : BroadcastReceiver(){
        /**
         * A "visible" broadcast shows the tapped view and slides the toolbar in; a hidden one
         * hides the view and slides the toolbar out. A missing extra counts as hidden.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val value = intent.getBooleanExtra("visible",false)
            // The toolbar animates only on an actual change of the view's visibility, so repeated
            // broadcasts with the same value do not restart it.
            if(value && transitionView?.visibility == View.INVISIBLE){
                animateToolBar(true)
            }else if(!value && transitionView?.visibility == View.VISIBLE){
                animateToolBar(false)
            }
            transitionView?.visibility = if(value) View.VISIBLE else View.INVISIBLE
            // After the view is shown again it is released, so later broadcasts leave both it and
            // the toolbar alone.
            if(value)transitionView = null
        }
    }

    /**
     * Unlocks and saves the selected picture right away, then posts its row redraw 10000 ms later.
     * If the selected entry is missing, the function returns before logging anything else.
     */
    fun onFollowUnlocked(){
        MobclickAgent.onEvent(context,"follow_unlock")
        val refresh = if(selectedIndex >= 0) {
            val pic = pics?.get(selectedIndex) ?: return
            pic.unlock()
            PictureRepository().updatePicture(pic)
            // The index is captured now so a later change to selectedIndex does not redirect the
            // delayed redraw.
            val index = selectedIndex
            object :Runnable{
                override fun run() {
                    picRecycler?.notifyPicChanged(index)
                }
            }
        }else{
            val index = -1 - selectedIndex
            val pic = chosenPics?.get(index) ?: return
            pic.unlock()
            PictureRepository().updatePicture(pic)
            object :Runnable{
                override fun run() {
                    picRecycler?.notifyChosenChanged(index)
                }

            }
        }
        handler?.postDelayed(refresh,10000)
    }


    /**
     * Reloads both lists and redraws them fully; the chosen list is replaced only when the
     * repository returns one.
     */
    fun refreshPics(){
        pics = PictureRepository().getVisiblePictures()
        picRecycler?.pics = pics
        picRecycler?.adapter?.notifyDataSetChanged()
        PictureRepository().getSpecialPictures()?.let {
            picRecycler?.chosenRecyclerView?.pics = it
            chosenPics = it
            picRecycler?.chosenRecyclerView?.adapter?.notifyDataSetChanged()
        }
    }

    fun appendPics(){
        val pics = PictureRepository().getVisiblePictures()
        // Counts new pictures by size difference; e.g. 40 shown and 43 loaded inserts 3. With no
        // growth, the list stays as it was, even if entries changed.
        val size = pics.size - (this@HomeFragment.pics?.size ?: 0)
        if(size > 0){
            this@HomeFragment.pics = pics
            picRecycler?.pics = this@HomeFragment.pics
            picRecycler?.notifyPicsInserted(size)
        }
    }

    fun refreshChosenPics(){
        val list = PictureRepository().getSpecialPictures()
        // An empty result keeps the current chosen list instead of clearing it.
        if(!list.isEmpty()) {
            chosenPics = list
            picRecycler?.chosenRecyclerView?.pics = chosenPics!!
            picRecycler?.chosenRecyclerView?.adapter?.notifyDataSetChanged()
        }
    }

    fun refreshPic(id:Long?){
        pics?.let {
            // Every entry with a matching id, in both lists, is replaced by a fresh load. If the
            // load returns null, the old object is kept; either way the row is redrawn.
            for (index in 0 until it.size){
                val pic = it[index]
                if(pic.id == id){
                    it[index] = PictureRepository().loadPicture(id) ?: pic
                    picRecycler?.notifyPicChanged(index)
                }
            }
        }
        chosenPics?.let {
            for (index in 0 until it.size){
                val pic = it[index]
                if(pic.id == id){
                    it[index] = PictureRepository().loadPicture(id) ?: pic
                    picRecycler?.notifyChosenChanged(index)
                }
            }
        }
    }

    fun refreshSubjects(){
        val subjects = SubjectRepository().getOlderSubjects()
        // Refreshes banners and subjects only when the older-subject count has grown, passing that
        // growth to refreshBanners.
        val size = subjects.size - (this@HomeFragment.subjects?.size ?: 0)
        if(size > 0){
            this@HomeFragment.subjects = subjects
            bannerSubjects = SubjectRepository().getRecentSubjects()
            picRecycler?.bannerSubs = bannerSubjects
            picRecycler?.mBannerPager?.subjects = bannerSubjects!!
            picRecycler?.subjects = this@HomeFragment.subjects
            picRecycler?.mSubjectsView?.setSubjects(this@HomeFragment.subjects!!)
            picRecycler?.refreshBanners(size)
        }
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun animateToolBar(up:Boolean){
        toolBar?.let {
            if(pendingOffset == 0) return
            // The slide distance is the smaller of |pendingOffset| and the toolbar height. With
            // height 56 and offset -20, i is 36 and the toolbar moves 20 px; with offset 80, i is
            // 0 and it moves the full 56.
            val i = if(Math.abs(pendingOffset) < it.height) it.height - Math.abs(pendingOffset) else 0
            val start = if(up) -(it.height - i).toFloat() else 0f
            val end = if(up) 0f else -(it.height - i).toFloat()
            // Sliding in goes from the negative offset to 0 over 200 ms and decelerates. Sliding
            // out goes from 0 to the negative offset over 100 ms and accelerates.
            val animator = ObjectAnimator.ofFloat(toolBar,"translationY",start,end)
            animator.duration = if(up) 200 else 100
            animator.interpolator = (if(up) DecelerateInterpolator(2f) else AccelerateInterpolator())
            animator.start()
        }
    }
}
