/*
 * Shows one subject's pictures in a grid under a collapsing cover header, animates the cover
 * between the list item it was opened from and the header, and routes each picture to unlock,
 * draw, share or purchase flows. onCreate loads the subject and builds the list and header, then
 * the first window focus plays the entering transition; back, the home button and a quick edge
 * swipe are the ways out. onWidthChanged records picPosition and opens a dialog whose action ids
 * come back to canSelect. onDismiss, setActive and unlockPicFromFollow all act on the picture at
 * that same stored position. Picture changes are saved through PictureRepository and redrawn
 * through the recycler, and resultCode is what the caller receives on finish.
 */
package com.learn.draw.sub.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.TextView

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.ixtafen.common.FollowDialog
import com.ew.sdk.SDKAgent
import com.learn.draw.sub.App
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.Activatable
import com.learn.draw.sub.callback.Selectable
import com.learn.draw.sub.callback.SizeListener
import com.learn.draw.sub.database.entity.Picture
import com.learn.draw.sub.database.entity.Subject
import com.learn.draw.sub.database.repository.PictureRepository
import com.learn.draw.sub.database.repository.SubjectRepository
import com.learn.draw.sub.database.repository.WorkRepository
import com.learn.draw.sub.dialog.ContinueDialog
import com.learn.draw.sub.dialog.NewPicDialog
import com.learn.draw.sub.dialog.RateDialog
import com.learn.draw.sub.dialog.RecoverFailedDialog
import com.learn.draw.sub.dialog.RecoverSuccessDialog
import com.learn.draw.sub.dialog.SubMessageDialog
import com.learn.draw.sub.dialog.SubscribeDialog
import com.learn.draw.sub.dialog.UnlockDialog
import com.learn.draw.sub.export.BillingManager
import com.learn.draw.sub.util.BitmapSaver
import com.learn.draw.sub.util.DrawApi
import com.learn.draw.sub.util.ImageLoader
import com.learn.draw.sub.util.PreferenceHelper
import com.learn.draw.sub.util.StoreNavigator
import com.learn.draw.sub.view.recycler.PicRecyclerView
import com.learn.draw.sub.widget.AdEventDispatcher
import com.learn.draw.sub.widget.CoverDrawable
import com.learn.draw.sub.widget.CoverImageView
import com.learn.draw.sub.widget.EmptyAnimatorListener
import com.learn.draw.sub.executor.PriorityTask
import com.learn.draw.sub.executor.TaskExecutor
import com.learn.draw.sub.util.PackageUtils
import com.umeng.analytics.MobclickAgent

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.TimeZone

/**
 * Registers itself as the listener for its dialogs, billing, ad dispatcher and picture list, so
 * all those callbacks read and write the shared fields below instead of passing state around.
 */
class SubjectActivity : AppCompatActivity(), DialogInterface.OnDismissListener,
    BillingManager.PurchaseListener, Activatable, Selectable, SizeListener {

    private var recyclerView: PicRecyclerView? = null
    private var toolbarLayout: CollapsingToolbarLayout? = null
    private var coverImage: CoverImageView? = null
    private var backgroundView: View? = null
    private var descriptionView: TextView? = null
    private var dateView: TextView? = null

    private var subject: Subject? = null
    /**
     * Snapshot of the subject's pictures; reloadPics swaps in a new list, so stored positions
     * index whichever list is current.
     */
    private var pics: ArrayList<Picture>? = null
    /**
     * Index into pics of the picture whose dialog is open; set by onWidthChanged and read by
     * canSelect, onDismiss, setActive and unlockPicFromFollow.
     */
    private var picPosition: Int = 0
    /**
     * True when the in-memory collected flag differs from what is stored; each toggle in canSelect
     * flips it, so toggling twice leaves nothing to save when the dialog closes.
     */
    private var collectPending: Boolean = false
    /**
     * Set while a rewarded video has just been requested; cleared after 5 s, by release or by
     * setActive.
     */
    private var videoPending: Boolean = false
    /**
     * Set only by a video request from the dialog, so only a reward following that request unlocks
     * the picture; setActive always clears it.
     */
    private var rewardPending: Boolean = false
    private var handler: Handler? = null
    /**
     * Time and position of the last ACTION_DOWN that landed within edgeWidth of the left edge,
     * used by dispatchTouchEvent to detect a back swipe.
     */
    private var touchDownTime: Long = 0
    private var touchDownX: Float = 0f
    private var touchDownY: Float = 0f
    /**
     * True while playTransition runs; touch dispatch and back presses are ignored meanwhile. It is
     * reset only when the entering animation ends, since the exiting one finishes the activity.
     */
    private var transitioning: Boolean = false
    /**
     * Overlay copy of the cover that is moved and scaled during transitions while the real header
     * container is hidden.
     */
    private var animatorImage: CoverImageView? = null
    /**
     * Makes the entering transition play on the first focus gain only.
     */
    private var firstFocus: Boolean = true
    /**
     * Tracks onResume/onPause so posted work shows dialogs or images only while in the foreground.
     */
    private var resumed: Boolean = false
    /**
     * Sent back through setResult when the activity closes; it starts as 3001 and becomes 3002
     * once a child result or new intent carries 3002.
     */
    private var resultCode:Int = 3001
    /**
     * Screen rectangle of the item this activity was opened from, built from the intent extras in
     * onCreate; the transitions start from or end at its center.
     */
    private val bounds = Rect()

    /**
     * Pixel defaults. loadDimens replaces both with the real dimensions.
     */
    private var edgeWidth: Int = 60
    private var swipeDistance: Int = 240

    /**
     * Order matters: the subject must be loaded before initRecycler and initCover, which
     * dereference it with !!; a missing subject finishes at once with the default result 3001.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 23 asks for dark status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_subject)
        // Falls back to id 1 when the intent carries no "sId".
        subject = SubjectRepository().loadSubject(intent.getLongExtra("sId", 1))
        if (subject == null) {
            setResult(resultCode)
            finish()
            return
        }
        initRecycler()
        initCover()
        loadDimens()

        // The SDK is started only when sticker mode is off; onDestroy uses the same check so start
        // and stop stay paired.
        if (!AppSettings.getInstance().isStickerEnabled) {
            SDKAgent.onCreate(this)
        }
        handler = Handler()
        // Registers this with the ad dispatcher; onDestroy removes it again.
        App.getInstance()?.adDispatcher?.addRewardListener(this)

        val widthIntent = intent.getIntExtra("width", 0)
        val heightIntent = intent.getIntExtra("height", 0)
        val topIntent = intent.getIntExtra("top", 0)
        val leftIntent = intent.getIntExtra("left", 0)
        // Extras give left, top, width and height; e.g. left 40, top 300, width 500, height 500
        // become the rect (40, 300, 540, 800).
        bounds.set(leftIntent, topIntent, widthIntent + leftIntent, heightIntent + topIntent)

        if (AdEventDispatcher.shouldRefresh()) {
            if (!isActivityGone()) {
                // Runs WidgetRefreshTask one second later through the handler.
                handler?.postDelayed(WidgetRefreshTask, 1000)
            }
        }
    }

    /**
     * Counts the activity as gone when finishing or, from API 17 where isDestroyed exists,
     * destroyed; earlier versions can only report finishing.
     */
    private fun isActivityGone(): Boolean {
        return if (isFinishing) {
            true
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isDestroyed
        } else false
    }

    /**
     * Loads the subject's pictures once, hands the same list to the recycler without shadow or ad
     * items, and registers this activity as its picture listener.
     */
    private fun initRecycler() {
        recyclerView = findViewById(R.id.recycler_view)
        val picturesBySubject = PictureRepository().getPicturesBySubject(subject!!.id)
        pics = picturesBySubject
        recyclerView?.hasShadow = false
        recyclerView?.hasAd = false
        recyclerView?.setData(picturesBySubject, null)
        recyclerView?.setPicListener(this, null)
    }

    /**
     * Builds the header: the cover and its animation copy get the same resource bitmaps, color and
     * size so the copy can stand in for the header at scale 1.
     */
    private fun initCover() {
        toolbarLayout = findViewById(R.id.toolbar_layout)
        coverImage = findViewById(R.id.img)
        val resTops = BitmapFactory.decodeResource(resources, R.drawable.cover_top)
        val resMask = BitmapFactory.decodeResource(resources, R.drawable.cover_mask)
        val resColor = BitmapFactory.decodeResource(resources, R.drawable.cover_color)
        coverImage?.setResBitmap(resTops, resMask, resColor)
        coverImage?.setColor(subject!!.color)
        // Sizes the cover like one grid cell: screen width minus 2·column+2 gaps of 8dp, divided
        // by column. With 1080 px, an 8dp of 24 px and 2 columns: (1080 − 24·6) / 2 = 468 px.
        val column = if (PackageUtils.isLargeScreen(this)) 3 else 2
        val imageWidth = (resources.displayMetrics.widthPixels
                - resources.getDimensionPixelSize(R.dimen.dimen_8dp) * (column * 2 + 2)) / column
        (coverImage?.layoutParams as FrameLayout.LayoutParams).width = imageWidth
        (coverImage?.layoutParams as FrameLayout.LayoutParams).height = imageWidth
        this.animatorImage = findViewById(R.id.animator_img)
        animatorImage?.setResBitmap(resTops, resMask, resColor)
        animatorImage?.setColor(subject!!.color)
        (animatorImage?.layoutParams as CoordinatorLayout.LayoutParams).width = imageWidth
        (animatorImage?.layoutParams as CoordinatorLayout.LayoutParams).height = imageWidth
        backgroundView = findViewById(R.id.background)
        descriptionView = findViewById(R.id.description)
        dateView = findViewById(R.id.date_text)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        val upArrow = resources.getDrawable(R.drawable.ic_back)
        upArrow.setColorFilter(
            resources.getColor(R.color.white),
            PorterDuff.Mode.SRC_ATOP
        )
        supportActionBar!!.setHomeAsUpIndicator(upArrow)
        // Measures with unspecified specs to get the toolbar height before layout; the scrim then
        // shows once the visible header shrinks below 1.5 toolbar heights.
        toolbar.measure(0, 0)
        toolbarLayout?.measure(0, 0)
        toolbarLayout?.setScrimVisibleHeightTrigger(toolbar.measuredHeight * 3 / 2)
        val color = subject!!.color
        // Entry 0 of the subject's string array is the title, drawn by the scrim and shown in the
        // title view; entry 1 is the description.
        val desc = AppSettings.getInstance()
            .stringArrayMap?.get(subject!!.key)?.get(0)
        val drawable = CoverDrawable(color, desc, toolbar.measuredHeight)
        var bitmap: Bitmap? = ImageLoader.getInstance()
            .getBitmap(subject?.path)
        if (bitmap == null && !subject!!.path.startsWith("gs://") && !subject!!.path.startsWith(
                "local://"
            )
        ) {
            bitmap = BitmapFactory.decodeFile(subject?.path)
        }
        if (bitmap != null) {
            drawable.setBitmap(bitmap)
        }
        // The scrim drawable paints the collapsed header; loadCover and onResume later give it the
        // bitmap if it is missing now.
        toolbarLayout?.contentScrim = drawable
        var textView: TextView = findViewById(R.id.title)
        textView.text = AppSettings.getInstance().stringArrayMap?.get(subject!!.key)?.get(0)
        textView = findViewById(R.id.description)
        textView.text = AppSettings.getInstance().stringArrayMap?.get(subject!!.key)?.get(1)
        // A dayOffset of 0 uses a fixed timestamp; otherwise the instant is noon UTC on day
        // dayOffset after the epoch. Subtracting the zone's raw offset makes the local formatting
        // read noon of that day, e.g. dayOffset 1 gives 43200000 + 86400000 = 129600000 ms before
        // the shift.
        val date: Date = if (subject!!.dayOffset == 0) {
            val time  = 1537416000000L
            val zone = TimeZone.getDefault()
            Date(time - zone.rawOffset)
        } else {
            Date(43200000L + subject!!.dayOffset * 86400000L
                    - TimeZone.getDefault().rawOffset)
        }
        textView = findViewById(R.id.date_text)
        textView.text = SimpleDateFormat("yyyy/MM/dd").format(date)
        backgroundView?.setBackgroundColor(subject!!.backgroundColor)
        // Without a bitmap the cover is loaded asynchronously and applied when ready.
        if (bitmap != null) {
            coverImage?.setImageBitmap(bitmap)
            animatorImage?.setImageBitmap(bitmap)
        } else {
            loadCover()
        }
    }

    /**
     * Maps the toolbar up button to onBackPressed so it plays the exit transition instead of
     * finishing at once.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Replaces the default back handling: playTransition(false) finishes the activity when its
     * animation ends; presses during a transition are dropped.
     */
    override fun onBackPressed() {
        if (!transitioning) {
            playTransition(false)
        }
    }

    /**
     * Opens the dialog for the picture at position and keeps position for the dialog's later
     * callbacks. A saved work opens ContinueDialog; otherwise a locked picture (not unlocked by ad
     * or follow, sticker mode off) first tries FollowDialog and falls back to UnlockDialog when
     * that returns false, and an unlocked one opens NewPicDialog.
     */
    override fun onWidthChanged(position: Int) {
        val picture = pics?.get(position)
        if (picture != null) {
            picPosition = position
            // The latest work for the picture decides between continuing and starting fresh.
            val workRepository = WorkRepository()
            val work = workRepository.findLatestWorkById(picture.id)
            if (work == null) {
                // With a preview path the dialog shows that image; without one it renders from the
                // picture into the svg cache path below.
                if (picture.previewPath != null) {
                    if (!picture.isAdUnlocked && !picture.isFollowUnlocked && !AppSettings.getInstance().isStickerEnabled) {
                        // Marked before FollowDialog.show, whether or not the follow dialog is
                        // then shown.
                        picture.markFollowShown()
                        // Button1 in the follow dialog unlocks the picture through
                        // unlockPicFromFollow.
                        if (!FollowDialog.show(this, R.layout.dialog_follow, R.array.follow_array,
                                View.OnClickListener { v ->
                                    if (v.id == android.R.id.button1) {
                                        unlockPicFromFollow()
                                    }
                                })) {
                            // Reset before every dialog so collectPending only reflects toggles
                            // made in this dialog.
                            collectPending = false
                            UnlockDialog(this)
                                .loadImage(picture.previewPath)
                                .setCollected(picture.isCollected)
                                .withClickListener(this)
                                .withDismissListener(this)
                                .show()
                        }
                    } else {
                        collectPending = false
                        NewPicDialog(this)
                            .loadImage(picture.previewPath)
                            .setCollected(picture.isCollected)
                            .withClickListener(this)
                            .withDismissListener(this)
                            .show()
                    }
                } else {
                    // Creates filesDir/svg on demand; mkdir makes just this one level under
                    // filesDir.
                    val svgDir = File(filesDir, "svg")
                    if (!svgDir.exists()) {
                        svgDir.mkdir()
                    }
                    // For picture number 12 the path is <filesDir>/svg/svg_12.png; canSelect id 10
                    // builds the same path.
                    val path =
                        svgDir.absolutePath + File.separator + "svg_" + picture.number + ".png"
                    if (!picture.isAdUnlocked && !picture.isFollowUnlocked && !AppSettings.getInstance().isStickerEnabled) {
                        picture.markFollowShown()

                        if (!FollowDialog.show(this, R.layout.dialog_follow, R.array.follow_array,
                                View.OnClickListener { v ->
                                    if (v.id == android.R.id.button1) {
                                        unlockPicFromFollow()
                                    }
                                })) {
                            collectPending = false
                            UnlockDialog(this)
                                .loadPicture(picture, path)
                                .setCollected(picture.isCollected)
                                .withClickListener(this)
                                .withDismissListener(this)
                                .show()
                        }
                    } else {
                        collectPending = false
                        NewPicDialog(this)
                            .loadPicture(picture, path)
                            .setCollected(picture.isCollected)
                            .withClickListener(this)
                            .withDismissListener(this)
                            .show()
                    }
                }
            } else {
                // ContinueDialog hides delete and shows share only when the work is shareable.
                collectPending = false
                ContinueDialog(this)
                    .hideDeleteButton()
                    .setCollected(picture.isCollected)
                    .setShareVisible(work.isShareable)
                    .setImagePath(work.preview)
                    .withClickListener(this)
                    .withDismissListener(this)
                    .show()
            }

        }
    }

    // Handles the action buttons of the picture dialogs
    override fun canSelect(id: Int): Boolean {
        // Every action targets pics[picPosition], and the method returns true for all ids, known
        // or not.
        val picture = pics?.get(picPosition)
        if (picture != null) {
            when (id) {
                // Ids 1, 7 and 11 toggle the collected flag in memory only; onDismiss writes it to
                // the database when the net change is non-zero.
                1, 7, 11 -> {
                    picture.isCollected = !picture.isCollected
                    collectPending = !collectPending
                    recyclerView?.notifyPicChanged(picPosition)
                }
                2, 3, 4 -> {
                    val mode: Int
                    when (id) {
                        // Action ids 2, 3 and 4 map to draw modes 2, 0 and 1.
                        2 -> mode = 2
                        3 -> mode = 0
                        else -> mode = 1
                    }
                    // Request code 1006 is passed both as an extra and to startActivityForResult;
                    // the answer is handled in onActivityResult.
                    val intent = Intent(this, DrawActivity::class.java)
                    intent.putExtra("pid", picture.id)
                    intent.putExtra("mode", mode)
                    intent.putExtra("requestCode", 1006)
                    startActivityForResult(intent, 1006)
                    overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg)
                }
                5 -> {
                    // Acts only when a video is available: both flags are set, and videoPending is
                    // cleared after 5 s even if no callback arrives.
                    if (SDKAgent.hasVideo("main")) {
                        videoPending = true
                        rewardPending = true
                        SDKAgent.showVideo("main")
                        handler?.postDelayed(object :Runnable {
                            override fun run() {
                                videoPending = false
                            }
                        }, 5000)
                    }
                }
                6 -> {
                    SubscribeDialog(this).withClickListener(this).show()
                }
                9 -> {
                    // Sharing needs an existing work; without one the action does nothing.
                    val mainWork = WorkRepository().findLatestWorkById(picture.id)
                    if (mainWork != null) {
                        val intent = Intent(this, ShareActivity::class.java)
                        intent.putExtra("wid", mainWork.id)
                        startActivity(intent)
                        overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg)
                    }
                }
                10 -> {
                    // Reopens the unlock or new-picture dialog from the svg cache image rather
                    // than the preview.
                    val filesPath = filesDir.absolutePath
                    val path =
                        filesPath + File.separator + "svg" + File.separator + "svg_" + picture.number + ".png"
                    collectPending = false
                    if (!picture.isAdUnlocked && !picture.isFollowUnlocked && !AppSettings.getInstance().isStickerEnabled) {
                        picture.markFollowShown()

                        if (!FollowDialog.show(this, R.layout.dialog_follow, R.array.follow_array,
                                View.OnClickListener { v ->
                                    if (v.id == android.R.id.button1) {
                                        unlockPicFromFollow()
                                    }
                                })) {
                            collectPending = false
                            UnlockDialog(this)
                                .loadImage(path)
                                .setCollected(picture.isCollected)
                                .withClickListener(this)
                                .withDismissListener(this)
                                .show()
                        }
                    } else {
                        collectPending = false
                        NewPicDialog(this)
                            .loadImage(path)
                            .setCollected(picture.isCollected)
                            .withClickListener(this)
                            .withDismissListener(this)
                            .show()
                    }
                }
                12 -> {
                    // Continues the latest work by its id instead of starting a new one from the
                    // picture.
                    val mainWork = WorkRepository().findLatestWorkById(picture.id)
                    if (mainWork != null) {
                        val intent = Intent(this, DrawActivity::class.java)
                        intent.putExtra("wid", mainWork.id)
                        intent.putExtra("requestCode", 1006)
                        startActivityForResult(intent, 1006)
                        overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg)
                    }
                }
                // Purchase outcomes come back through the PurchaseListener methods below, with
                // this activity as listener.
                14 -> BillingManager.getInstance().purchase(
                    this, BillingManager.weeklySku, this
                )
                15 -> BillingManager.getInstance().purchase(
                    this, BillingManager.monthlySku, this
                )
                16 -> BillingManager.getInstance().purchase(
                    this, BillingManager.yearlySku, this
                )
                // Restore outcomes come back to onRestored.
                17 -> BillingManager.getInstance().restorePurchases(this)
                18 -> StoreNavigator.sendFeedback(this)
                26 -> StoreNavigator.openStore(this, AppSettings.packageName!!)
                else -> {
                }
            }
        }
        return true
    }

    /**
     * Persists the collected flag only when it changed net, then refreshes the item and reloads
     * the whole list from the database so later positions use fresh data.
     */
    override fun onDismiss(dialog: DialogInterface) {
        if (collectPending) {
            collectPending = false
            val picture = pics?.get(picPosition)
            if (picture != null) {
                PictureRepository().updatePicture(picture)
                recyclerView?.notifyPicChanged(picPosition)
                reloadPics()
            }
        }
    }

    /**
     * Ends the video-pending state without granting anything.
     */
    override fun release() {
        videoPending = false
    }

    /**
     * Only active == true after a video request from canSelect id 5 unlocks the current picture.
     * The unlock, save and refresh are posted to the handler, and onWidthChanged then rebuilds the
     * dialog from the updated picture. rewardPending is cleared in every case, so one request
     * yields at most one unlock.
     */
    override fun setActive(active: Boolean) {
        videoPending = false
        if (rewardPending && active) {
            MobclickAgent.onEvent(this, "video_ad_unlock_success")
            Adjust.trackEvent(AdjustEvent("r7kg16"))
            handler?.post(object : Runnable {
                override fun run() {
                    val picture = pics?.get(picPosition)
                    picture?.unlock()
                    PictureRepository().updatePicture(picture)
                    recyclerView?.notifyPicChanged(picPosition)
                    onWidthChanged(picPosition)
                }
            })
        }
        rewardPending = false
    }

    /**
     * Logs each successful subscription by sku; a failed purchase shows nothing here.
     */
    override fun onPurchased(success: Boolean, sku: String) {
        if (success) {
            when (sku) {
                BillingManager.weeklySku -> {
                    Adjust.trackEvent(AdjustEvent("8jq3kp"))
                    MobclickAgent.onEvent(this, "subscribe_weekly_success")
                }
                BillingManager.monthlySku -> {
                    MobclickAgent.onEvent(this, "subscribe_monthly_success")
                    Adjust.trackEvent(AdjustEvent("ehp7n4"))
                }
                BillingManager.yearlySku -> {
                    Adjust.trackEvent(AdjustEvent("jbbuct"))
                    MobclickAgent.onEvent(this, "subscribe_yearly_success")
                }
            }
            // A weekly purchase while the wand is off counts as a trial: shows message state 1,
            // stores "trialed" and turns the wand on. Otherwise, if a billing flow was launched,
            // the flag is reset and message state 3 is shown.
            if (BillingManager.weeklySku == sku && !AppSettings.getInstance().isWandEnabled) {
                SubMessageDialog(this).setState(1).show()
                PreferenceHelper.putBoolean(this, "trialed", true)
                AppSettings.getInstance().isWandEnabled = true
            } else if (BillingManager.getInstance().flowLaunched) {
                BillingManager.getInstance().flowLaunched = false
                SubMessageDialog(this).setState(3).show()
            }
        }
    }

    /**
     * The error code is used as the string resource for the message.
     */
    override fun onError(code: Int) {
        SubMessageDialog(this).setDescriptionRes(code).show()
    }

    /**
     * A failed-restore dialog routes its buttons back to canSelect.
     */
    override fun onRestored(success: Boolean) {
        if (success) {
            RecoverSuccessDialog(this).show()
        } else {
            RecoverFailedDialog(this).withClickListener(this).show()
        }
    }

    /**
     * Stores the new intent so onRestart can read its resultCode extra, then refreshes the
     * dispatcher after 1 s if the activity is still alive at that point.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (AdEventDispatcher.shouldRefresh()) {
            handler?.postDelayed(object : Runnable {
                override fun run() {
                    if (!isActivityGone()) {
                        AdEventDispatcher.refresh()
                    }
                }
            }, 1000)
        }
    }

    /**
     * Reads the resultCode extra of the current intent (the launching one or one stored by
     * onNewIntent): 3002 reloads the pictures, may show the rate dialog 2 s later if still
     * resumed, and becomes the result returned on finish. Clearing the intent afterwards keeps the
     * same extras from being handled on the next restart.
     */
    override fun onRestart() {
        super.onRestart()
        if (intent != null) {
            val result = intent.getIntExtra("resultCode", -1)
            if (result == 3002) {
                reloadPics()
                if (intent.getBooleanExtra("showRateDialog", false)) {
                    handler?.postDelayed(object : Runnable {
                        override fun run() {
                            if (resumed) {
                                RateDialog(this@SubjectActivity)
                                    .withClickListener(this@SubjectActivity)
                                    .show()
                            }
                        }
                    }, 2000)
                }
                resultCode = result
            }
            setIntent(null)
        }
    }

    /**
     * Mirrors onRestart for results from started activities: 3001 is ignored, 3002 reloads and may
     * show the rate dialog, other codes go to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            3001 -> {
            }
            3002 -> {
                reloadPics()
                if (data != null && data.getBooleanExtra("showRateDialog", false)) {
                    handler?.postDelayed(object : Runnable {
                        override fun run() {
                            if (resumed) {
                                RateDialog(this@SubjectActivity)
                                    .withClickListener(this@SubjectActivity)
                                    .show()
                            }
                        }
                    }, 2000)
                }
                this.resultCode = resultCode
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Replaces pics with a fresh query, hands it to the recycler and redraws every item; positions
     * stored earlier now index the new list.
     */
    fun reloadPics() {
        pics = PictureRepository().getPicturesBySubject(subject!!.id)
        recyclerView?.pics = pics
        recyclerView?.adapter?.notifyDataSetChanged()
    }

    /**
     * Unlocks the current picture and saves it at once, but redraws its grid item only after 10 s.
     * The position is copied first so the delayed refresh hits this picture even if picPosition
     * changes meanwhile.
     */
    private fun unlockPicFromFollow() {
        MobclickAgent.onEvent(this, "follow_unlock")
        val picture = pics?.get(picPosition)
        if (picture != null) {
            picture.unlock()
            PictureRepository().updatePicture(picture)
            val position = picPosition
            handler?.postDelayed(object : Runnable {
                override fun run() {
                    recyclerView?.notifyPicChanged(position)
                }
            }, 10000)
        }
    }

    // Copies the cover from the assets or downloads it, then caches and shows it
    private fun loadCover() {
        // Runs on a task executor: local covers get priority 5 on the primary executor, remote
        // ones priority 3 on the secondary.
        if (subject == null) {
            return
        }
        val isLocal = subject!!.path.startsWith("local://")
        val path = filesDir.absolutePath + File.separator + "cover" + File.separator +
                subject!!.path.substring(subject!!.path.indexOf("://") + 3)
        val task = PriorityTask(if (isLocal) 5 else 3,
            Runnable {
                val file = File(path)
                if (!file.exists()) {
                    if (isLocal) {
                        BitmapSaver.copyAsset(this@SubjectActivity, "cover/" + subject!!.path.substring(8), path)
                    } else if (!DrawApi
                            .getInstance()
                            .downloadFile(DrawApi.host("https://firebasestorage.googleapis.com") + "/v0/b/content-bucket.example/o/cover_res%2F" +
                                    subject!!.path.substring(5)
                                    +
                                    "?alt=media", file)) {
                        return@Runnable
                    }
                }
                // A null decode, e.g. after a failed asset copy, leaves everything unchanged.
                val bitmap = BitmapFactory.decodeFile(path)
                if (bitmap != null) {
                    // Caches under toMd5Key(path) and rewrites subject.path to the file, so
                    // initCover later decodes it directly instead of scheduling another load.
                    ImageLoader.getInstance()
                        .cacheBitmap(ImageLoader.getInstance().toMd5Key(path), bitmap)
                    subject!!.path = path
                    SubjectRepository().updateSubject(subject!!)
                    // UI updates are posted to the main thread only while resumed; otherwise
                    // onResume applies the cached bitmap if the scrim still has none.
                    if (resumed) {
                        handler?.post(object : Runnable {
                            override fun run() {
                                val drawable = toolbarLayout?.contentScrim
                                if (drawable != null && drawable is CoverDrawable) {
                                    drawable.setBitmap(bitmap)
                                }
                                toolbarLayout?.invalidate()
                                coverImage?.setImageBitmap(bitmap)
                                animatorImage?.setImageBitmap(bitmap)
                            }
                        })
                    }
                }
            })
        if (isLocal) {
            TaskExecutor.executePrimary(task)
        } else {
            TaskExecutor.executeSecondary(task)
        }
    }

    /**
     * Fills a scrim that still lacks a bitmap from the image cache, covering a loadCover that
     * finished while paused.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        val drawable = toolbarLayout?.contentScrim
        if (drawable != null && drawable is CoverDrawable) {
            if (drawable.bitmap ==null) {
                val bitmap = ImageLoader.getInstance().getBitmap(subject!!.path)
                if (bitmap != null) {
                    drawable.setBitmap(bitmap)
                    toolbarLayout?.invalidate()
                    coverImage?.setImageBitmap(bitmap)
                    animatorImage?.setImageBitmap(bitmap)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    /**
     * Undoes onCreate's registrations under the same sticker check.
     */
    override fun onDestroy() {
        super.onDestroy()
        App.getInstance()?.adDispatcher?.removeRewardListener(this)
        if (!AppSettings.getInstance().isStickerEnabled) {
            SDKAgent.onDestroy(this)
        }
    }

    /**
     * Converts the swipe thresholds to pixels for this screen density.
     */
    private fun loadDimens() {
        edgeWidth = resources.getDimensionPixelSize(R.dimen.dimen_20dp)
        swipeDistance = resources.getDimensionPixelSize(R.dimen.dimen_80dp)
    }

    /**
     * Detects a quick edge swipe that closes without the cover transition, and swallows all events
     * while a transition runs.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (transitioning) {
            return false
        }
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            // Only downs within edgeWidth of the left edge start a swipe; others leave the
            // previous values in place.
            if (ev.x < edgeWidth) {
                touchDownTime = System.currentTimeMillis()
                touchDownX = ev.x
                touchDownY = ev.y
            }
        } else if (ev != null && ev.action == MotionEvent.ACTION_UP) {
            // The swipe must end within 200 ms, travel more than swipeDistance to the right, and
            // move more horizontally than vertically.
            if (System.currentTimeMillis() - touchDownTime < 200) {
                val offX = ev.x - touchDownX
                val offY = ev.y - touchDownY
                // Example with swipeDistance 240: a down at (20, 500) and an up 150 ms later at
                // (300, 540) give offX 280 > 240 and > 40, so the activity closes.
                if (offX > swipeDistance && offX > Math.abs(offY)) {
                    // Broadcasts visible true, as the exit transition does, then calls the
                    // superclass back handling directly to skip playTransition.
                    val intent = Intent()
                    intent.action = "com.draw_ai.translate_animator_action"
                    intent.putExtra("visible", true)
                    sendBroadcast(intent)
                    setResult(resultCode)
                    super.onBackPressed()
                    overridePendingTransition(R.anim.activity_left_in_quick, R.anim.activity_right_out_quick)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Starts the entering transition once views are laid out and the window first gains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            if (firstFocus) {
                playTransition(true)
            }
            firstFocus = false
        }
    }

    // Moves and scales the cover between the clicked list item and the header
    private fun playTransition(toIn: Boolean) {
        // Animates animatorImage between the header and the center of bounds while the list and
        // app bar fade. Entering runs progress from 1 to 0 over 550 ms with deceleration; leaving
        // runs 0 to 1 over 350 ms linearly and then finishes the activity.
        if (coverImage == null) {
            return
        }
        transitioning = true
        val headerView = coverImage
        // Sums left and top of the cover and its four ancestors to get its position in the fifth
        // ancestor's coordinates; subtracting animatorImage's own position gives the translation
        // that puts the copy over the header.
        var locationX = headerView!!.left
        locationX += (headerView.parent as View).left
        locationX += (headerView.parent.parent as View).left
        locationX += (headerView.parent.parent.parent as View).left
        locationX += (headerView.parent.parent.parent.parent as View).left
        val startX = locationX - (if (animatorImage == null) 0 else animatorImage!!.left)
        var locationY = headerView.top
        locationY += (headerView.parent as View).top
        locationY += (headerView.parent.parent as View).top
        locationY += (headerView.parent.parent.parent as View).top
        locationY += (headerView.parent.parent.parent.parent as View).top
        val startY = locationY - (if (animatorImage == null) 0 else animatorImage!!.top)
        val width = headerView.measuredWidth
        val height = headerView.measuredHeight
        // The target is the copy centered on bounds: with bounds 40..540 and a 468 px header, tarX
        // = 40 + (500 − 468) / 2 = 56.
        val tarWidth = bounds.right - bounds.left
        val tarHeight = bounds.bottom - bounds.top
        val tarX = bounds.left + (tarWidth - width) / 2
        val tarY = bounds.top + (tarHeight - height) / 2
        val appBarLayout = findViewById<View>(R.id.appbar)
        val alphaAnimator = ValueAnimator.ofFloat(if (toIn) 1f else 0f, if (toIn) 0f else 1f)
        alphaAnimator.addUpdateListener { animation ->
            val alpha = animation.animatedValue as Float
            // At progress 0 the copy sits on the header at scale 1; at 1 it sits on bounds scaled
            // by tarWidth / width. With width 468, tarWidth 234 and progress 0.5, scale = 1 − 0.5
            // + 0.5·0.5 = 0.75.
            val x = startX + (tarX - startX) * alpha
            val y = startY + (tarY - startY) * alpha
            if (animatorImage != null) {
                animatorImage!!.translationX = x
                animatorImage!!.translationY = y
                animatorImage!!.scaleX = 1f - alpha + alpha * (tarWidth.toFloat() / width.toFloat())
                animatorImage!!.scaleY = 1 - alpha + alpha * (tarHeight.toFloat() / height.toFloat())
            }
            // List and app bar are fully visible at progress 0 and hidden at 1.
            recyclerView?.alpha = 1 - alpha
            appBarLayout?.alpha = 1 - alpha
        }
        alphaAnimator.addListener(object : EmptyAnimatorListener() {
            // Shows the copy and hides the real header container for the whole animation.
            override fun onAnimationStart(animation: Animator) {
                if (animatorImage != null) {
                    animatorImage!!.visibility = View.VISIBLE
                }
                (headerView.parent as? View)?.visibility = View.INVISIBLE
                // Pushes the visible grid children down by the list height before their delayed
                // slide-in starts, so they do not show in place first; an empty grid reports -1
                // and gives no iterations.
                if (toIn) {
                    val layoutManager = recyclerView?.layoutManager
                    val itemLast = if (layoutManager is GridLayoutManager)
                        layoutManager.findLastVisibleItemPosition() else 0
                    for (i in 0 until itemLast + 1) {
                        val view = recyclerView?.layoutManager?.getChildAt(i)
                        if (view != null) {
                            view.translationY = (recyclerView?.height ?: Int.MAX_VALUE).toFloat()
                        }
                    }

                    // Broadcasts visible false when entering starts; leaving broadcasts visible
                    // true when done.
                    val intent = Intent()
                    intent.action = "com.draw_ai.translate_animator_action"
                    intent.putExtra("visible", false)
                    sendBroadcast(intent)
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                // Entering ends by restoring the real header and accepting input again; leaving
                // keeps transitioning set and finishes 50 ms later with resultCode.
                if (toIn) {
                    if (animatorImage != null) {
                        animatorImage!!.visibility = View.INVISIBLE
                    }
                    (headerView.parent as? View)?.visibility = View.VISIBLE
                    transitioning = false
                } else {
                    val intent = Intent()
                    intent.action = "com.draw_ai.translate_animator_action"
                    intent.putExtra("visible", true)
                    sendBroadcast(intent)

                    handler?.postDelayed(object : Runnable {
                        override fun run() {
                            setResult(resultCode)
                            finish()
                        }
                    }, 50)
                }
            }
        })
        alphaAnimator.interpolator = if (toIn) DecelerateInterpolator(2f) else LinearInterpolator()
        alphaAnimator.duration = (if (toIn) 550 else 350).toLong()
        // Each visible child slides up from the list height over 500 ms, staggered 200 + 40·i ms,
        // e.g. the third child (i = 2) starts at 280 ms, while the cover animation starts at once.
        if (toIn) {
            val animatorSet = AnimatorSet()
            val layoutManager = recyclerView?.layoutManager
            val itemLast = if (layoutManager is GridLayoutManager)
                layoutManager.findLastVisibleItemPosition() else 0
            val maxNum = itemLast + 1
            val listHeight = recyclerView?.height ?: 0
            for (i in 0 until maxNum) {
                val view = recyclerView?.layoutManager?.getChildAt(i)
                if (view != null) {
                    val animator = ObjectAnimator.ofFloat(view, "translationY", listHeight.toFloat(), 0f)
                    animator.interpolator = DecelerateInterpolator(2f)
                    animator.duration = 500
                    animatorSet.play(animator).after(200 + i * 40L)
                }
            }
            animatorSet.play(alphaAnimator)
            animatorSet.start()
        } else {
            alphaAnimator.start()
        }
    }

    override fun onHeightChanged(position: Int) {

    }
}
