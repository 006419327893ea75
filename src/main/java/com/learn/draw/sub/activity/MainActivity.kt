/*
 * Hosts the app's main screen: a left drawer menu plus a three-tab FragmentTabHost whose tabs are
 * tagged "library", "training" and "mine", and most methods later look fragments up by those tags.
 * Results from other screens arrive through onActivityResult or through a saved intent handled in
 * onRestart, and are routed by numeric request or action code to the home, studio and training
 * fragments. Billing and restore callbacks show dialogs, log analytics events and update the
 * drawer's tip state. A broadcast receiver registered in onCreate and unregistered on exit or
 * destroy forwards upload and skip actions for training items.
 */
package com.learn.draw.sub.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TabHost
import android.widget.TextView
import android.widget.Toast

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.ew.sdk.SDKAgent
import com.ixtafen.common.PrivacyPolicyDialog
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.Selectable
import com.learn.draw.sub.database.repository.TrainingRepository
import com.learn.draw.sub.dialog.CompleteDialog
import com.learn.draw.sub.dialog.RateDialog
import com.learn.draw.sub.dialog.RecoverFailedDialog
import com.learn.draw.sub.dialog.RecoverSuccessDialog
import com.learn.draw.sub.dialog.SubMessageDialog
import com.learn.draw.sub.dialog.TrainingDescDialog
import com.learn.draw.sub.export.BillingManager
import com.learn.draw.sub.fragment.BaseHomeFragment
import com.learn.draw.sub.fragment.HomeFragment
import com.learn.draw.sub.fragment.LeftMenuFragment
import com.learn.draw.sub.fragment.MineFragment
import com.learn.draw.sub.fragment.TrainingFragment
import com.learn.draw.sub.util.PreferenceHelper
import com.learn.draw.sub.util.RemoteConfigSync
import com.learn.draw.sub.util.SdkInitializer
import com.learn.draw.sub.util.StoreNavigator
import com.learn.draw.sub.widget.AdEventDispatcher
import android.support.v4.app.FragmentTabHost
import com.umeng.analytics.MobclickAgent

/**
 * The purchase callbacks below are only reached through purchases and restores started in
 * canSelect, which passes this activity as the listener.
 */
class MainActivity : AppCompatActivity(),
        BillingManager.PurchaseListener,
        Selectable,
        BaseHomeFragment.HomeFragmentListener, RemoteConfigSync.ConfigListener {
    /**
     * Set in onCreate; the left-edge drawer is opened, closed and checked through it.
     */
    private var drawerLayout: DrawerLayout? = null
    /**
     * Kept so purchase and restore results can update the menu's tip state.
     */
    private var leftMenuFragment: LeftMenuFragment? = null
    /**
     * The tab host owns the tab fragments, and each fragment is added under its tab's tag, so the
     * tags passed to newTabSpec must match the findFragmentByTag calls elsewhere.
     */
    private var tabHost: FragmentTabHost? = null

    /**
     * Created on the main thread in onCreate, so posted work runs there; posts are skipped while
     * it is still null.
     */
    private var handler: Handler? = null

    /**
     * Nulled after unregistering so the exit path and onDestroy never unregister the same receiver
     * twice.
     */
    private var actionReceiver: TrainingActionReceiver? = null

    /**
     * -1 means no earlier back press, so the first press can never count as the second of a pair.
     */
    private var lastBackPressTime = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The light status bar flag exists from API 23, so older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        setContentView(R.layout.activity_main)

        leftMenuFragment = LeftMenuFragment()
        // Each onCreate replaces the drawer container with a fresh menu fragment rather than
        // reusing one.
        supportFragmentManager.beginTransaction().replace(R.id.drawer, leftMenuFragment!!).commit()
        drawerLayout = findViewById(R.id.drawer_layout)

        tabHost = findViewById(android.R.id.tabhost)
        // setup must come before any addTab call; R.id.content is where the selected tab's
        // fragment is shown.
        tabHost?.setup(this, supportFragmentManager, R.id.content)
        tabHost?.tabWidget?.showDividers = LinearLayout.SHOW_DIVIDER_NONE

        SdkInitializer.initSdkForActivity(this)
        SdkInitializer.loadOnlineConfig(this)

        BillingManager.init(this)

        val tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null)
        (tabIndicator.findViewById(R.id.img) as ImageView).setImageResource(R.drawable.selector_tab_gallery)
        (tabIndicator.findViewById(R.id.text) as TextView).setText(R.string.main_gallery)
        // Each indicator is inflated from the same layout and differs only in icon and label.
        tabHost?.addTab(tabHost?.newTabSpec("library")!!.setIndicator(tabIndicator), HomeFragment::class.java, null)

        val trainingIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null)
        (trainingIndicator.findViewById(R.id.img) as ImageView).setImageResource(R.drawable.selector_tab_training)
        (trainingIndicator.findViewById(R.id.text) as TextView).setText(R.string.main_training)
        tabHost?.addTab(tabHost?.newTabSpec("training")!!.setIndicator(trainingIndicator), TrainingFragment::class.java, null)

        val mineIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null)
        (mineIndicator.findViewById(R.id.img) as ImageView).setImageResource(R.drawable.selector_tab_home)
        (mineIndicator.findViewById(R.id.text) as TextView).setText(R.string.main_studio)
        tabHost?.addTab(tabHost?.newTabSpec("mine")!!.setIndicator(mineIndicator), MineFragment::class.java, null)

        // Tab 0 is the "library" tab, the first one added.
        tabHost?.setCurrentTab(0)

        // The listener is installed only while the training description has never been shown; the
        // check is repeated inside so the dialog appears once even if the tab is selected again in
        // the same session.
        if (PreferenceHelper.getBoolean(this@MainActivity, "show_train_desc", true)) {
            tabHost?.setOnTabChangedListener(object : TabHost.OnTabChangeListener {
                override fun onTabChanged(tabId: String?) {
                    if ("training" != tabId) {
                        return
                    }
                    if (PreferenceHelper.getBoolean(this@MainActivity, "show_train_desc", true)) {
                        TrainingDescDialog(this@MainActivity).show()
                        PreferenceHelper.putBoolean(this@MainActivity, "show_train_desc", false)
                    }
                }

            })
        }

        handler = Handler()

        RemoteConfigSync.fetchConfig(this)
        RemoteConfigSync.fetchTrainingAi()

        // Order and chosen lists are synced before uploading items. Each ready id is uploaded
        // only while uploading is enabled.
        restoreTrainings()

        // Listens only for the two training actions added to the filter below.
        actionReceiver = TrainingActionReceiver()
        val filter = IntentFilter()
        filter.addAction("com.training.ai.upload_action")
        filter.addAction("com.training.ai.skip_action")
        // From API 33 the receiver is registered as not exported; older versions instead require
        // senders to hold the app's internal broadcast permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(actionReceiver, filter, packageName + ".permission.INTERNAL_BROADCAST", null)
        }

        // 用户尚未同意隐私协议时弹出协议对话框
        if (!PreferenceHelper.getBoolean(this@MainActivity, "acceptPolicy", false)) {
            // The preference is set only in onAccept, so if the dialog closes without acceptance
            // it shows again on the next onCreate.
            PrivacyPolicyDialog.show(this, object : PrivacyPolicyDialog.AcceptListener {
                override fun onAccept() {
                    SDKAgent.setPolicyResult(true)
                    PreferenceHelper.putBoolean(this@MainActivity, "acceptPolicy", true)
                }
            })
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so onRestart reads these extras instead of the launch intent's.
        setIntent(intent)
    }

    override fun onRestart() {
        super.onRestart()
        val intent = intent
        // 处理上个页面传递过来的消息
        if (intent != null) {
            // Only resultCode 3002 triggers fragment updates; either fragment may be null if its
            // tab has not been opened yet, and the safe casts then skip it.
            if (intent.getIntExtra("resultCode", -1) == 3002) {

                val homeFragment = supportFragmentManager.findFragmentByTag("library")
                val mineFragment = supportFragmentManager.findFragmentByTag("mine")

                val requestCode = intent.getIntExtra("requestCode", -1)
                // Missing extras read as -1 here, unlike onActivityResult, which defaults them to
                // 0.
                val wid = intent.getLongExtra("wid", -1)
                val pid = intent.getLongExtra("pid", -1)

                when (requestCode) {
                    1001, 1002, 1003, 1004 -> {
                        (homeFragment as HomeFragment?)?.refreshPics()
                        (mineFragment as MineFragment?)?.handleMessage(requestCode, pid, wid)
                    }

                    1005 -> (mineFragment as MineFragment?)?.handleMessage(requestCode, pid, wid)

                    else -> {
                    }
                }
            }

            // The rate dialog takes priority; pending ad events are dispatched only when no rate
            // dialog was requested, and each delayed task rechecks that the activity is still
            // alive before showing anything.
            if (intent.getBooleanExtra("showRateDialog", false)) {
                if (handler != null) {
                    handler?.postDelayed(object : Runnable {
                        override fun run() {
                            if (!this@MainActivity.isActivityGone()) {
                                RateDialog(this@MainActivity)
                                        .withClickListener(this@MainActivity)
                                        .show()
                            }
                        }
                    }, 2000)
                }
            } else if (AdEventDispatcher.hasPending()) {
                if (handler != null) {
                    handler?.postDelayed(object : Runnable {
                        override fun run() {
                            if (!this@MainActivity.isActivityGone()) {
                                AdEventDispatcher.dispatch()
                            }
                        }
                    }, 1000)
                }
            }

            // Clearing the intent makes these extras handled once, so a later onRestart without a
            // new intent does nothing.
            setIntent(null)
        }
    }

    // 动态更新首页和“我的”界面
    fun refreshFragments(action: Int, id: Long) {
        val homeFragment = supportFragmentManager.findFragmentByTag("library")
        val mineFragment = supportFragmentManager.findFragmentByTag("mine")

        when (action) {
            // Action codes decide which fragments update: 2001 refreshes both, 2002 only home,
            // 2003 only the studio, and 2004 refreshes one picture by id on home and informs the
            // studio; unknown codes are ignored.
            2001 -> {
                (homeFragment as HomeFragment?)?.refreshPics()
                (mineFragment as MineFragment?)?.handleMessage(action, id, null)
            }
            2002 -> (homeFragment as HomeFragment?)?.refreshPics()

            2003 -> (mineFragment as MineFragment?)?.handleMessage(action, id, null)

            2004 -> {
                (homeFragment as HomeFragment?)?.refreshPic(id)
                (mineFragment as MineFragment?)?.handleMessage(action, id, null)
            }
            else -> {
            }
        }
    }

    /**
     * These three change callbacks post the refresh to the main-thread handler and do nothing if
     * the "library" fragment does not exist yet.
     */
    override fun onSubjectsChanged() {
        val fragment = supportFragmentManager.findFragmentByTag("library")
        if (fragment != null) {
            if (handler != null) {
                handler?.post(object : Runnable {
                    override fun run() {
                        (fragment as HomeFragment).refreshSubjects()
                    }
                })
            }
        }
    }

    override fun onPicsChanged() {
        val fragment = supportFragmentManager.findFragmentByTag("library")
        if (fragment != null) {
            if (handler != null) {
                handler?.post(object : Runnable {
                    override fun run() {
                        (fragment as HomeFragment).appendPics()
                    }
                })
            }
        }
    }

    override fun onChosenChanged() {
        val fragment = supportFragmentManager.findFragmentByTag("library")
        if (fragment != null) {
            if (handler != null) {
                handler?.post(object : Runnable {
                    override fun run() {
                        (fragment as HomeFragment).refreshChosenPics()
                    }
                })
            }
        }
    }

    /**
     * Returns true for every id, including ids that match no branch; ids 14, 15 and 16 start the
     * weekly, monthly and yearly purchase, 17 restores purchases, and 18 and 27 both open
     * feedback.
     */
    override fun canSelect(id: Int): Boolean {
        when (id) {
            14 ->
                BillingManager.getInstance().purchase(
                        this@MainActivity, BillingManager.weeklySku,
                        this@MainActivity)
            15 ->
                BillingManager.getInstance().purchase(
                        this@MainActivity, BillingManager.monthlySku,
                        this@MainActivity)
            16 ->
                BillingManager.getInstance().purchase(
                        this@MainActivity, BillingManager.yearlySku,
                        this@MainActivity)
            17 ->
                BillingManager.getInstance().restorePurchases(this@MainActivity)
            18,
            27 ->
                StoreNavigator.sendFeedback(this@MainActivity)
            // packageName is asserted non-null, so id 26 throws if it has not been set.
            26 -> StoreNavigator.openStore(this@MainActivity,
                    AppSettings.packageName!!)
            23 -> CompleteDialog(this).show()
            else -> {
            }
        }
        return true
    }

    /**
     * A failed purchase skips all tracking and dialogs but still updates the drawer tip state
     * below.
     */
    override fun onPurchased(result: Boolean, sku: String?) {
        if (result) {
            if (BillingManager.weeklySku == sku) {
                Adjust.trackEvent(AdjustEvent("YOUR_WEEKLY_EVENT_TOKEN"))
                MobclickAgent.onEvent(this@MainActivity, "subscribe_weekly_success")
            } else if (BillingManager.monthlySku == sku) {
                MobclickAgent.onEvent(this@MainActivity, "subscribe_monthly_success")
                Adjust.trackEvent(AdjustEvent("YOUR_MONTHLY_EVENT_TOKEN"))
            } else if (BillingManager.yearlySku == sku) {
                Adjust.trackEvent(AdjustEvent("YOUR_YEARLY_EVENT_TOKEN"))
                MobclickAgent.onEvent(this@MainActivity, "subscribe_yearly_success")
            }

            // For example, a weekly purchase while the wand feature is off shows the trial
            // message, records "trialed" and enables the wand; any other successful purchase shows
            // the state 3 message only if a purchase flow was launched, then clears that flag.
            if (BillingManager.weeklySku == sku
                    && !AppSettings.isWandEnabled) {
                // 首次订阅周会员：显示试用提示并记录已试用
                SubMessageDialog(this)
                        .setState(1)
                        .show()
                PreferenceHelper.putBoolean(this@MainActivity, "trialed", true)
                AppSettings.isWandEnabled = true
            } else {
                if (BillingManager.getInstance().flowLaunched) {
                    BillingManager.getInstance().flowLaunched = false

                    SubMessageDialog(this)
                            .setState(3)
                            .show()
                }
            }
        }
        if (leftMenuFragment != null) {
            leftMenuFragment?.setTipState(result)
        }
    }

    /**
     * A failed restore shows a dialog whose clicks come back to canSelect through this activity.
     */
    override fun onRestored(result: Boolean) {
        if (result) {
            RecoverSuccessDialog(this).show()
        } else {
            RecoverFailedDialog(this).withClickListener(this).show()
        }
        if (leftMenuFragment != null) {
            leftMenuFragment?.setTipState(result)
        }
    }

    /**
     * The error code is passed to the dialog as its description resource.
     */
    override fun onError(code: Int) {
        SubMessageDialog(this)
                .setDescriptionRes(code)
                .show()
    }

    override fun setupDrawerToggle(toolbar: Toolbar) {
        // The toggle keeps the toolbar's drawer icon in step with the drawer; syncState matches
        // its state to the drawer's current open state.
        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer)
        toggle.syncState()
        // Replaces the default home-as-up icon with the menu drawable.
        val up = ContextCompat.getDrawable(this, R.drawable.ic_menu)
        val actionBar = supportActionBar
        actionBar?.setHomeAsUpIndicator(up)
        drawerLayout?.addDrawerListener(toggle)
    }

    fun closeDrawer() {
        if (drawerLayout != null && drawerLayout!!.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout!!.closeDrawers()
        }
    }

    /**
     * Only opens a drawer that is closed; any exception from openDrawer is swallowed, so the call
     * fails silently.
     */
    fun openDrawer() {
        if (drawerLayout != null && !drawerLayout!!.isDrawerOpen(Gravity.LEFT)) {
            try {
                drawerLayout!!.openDrawer(Gravity.LEFT)
            } catch (e: Exception) {

            }

        }
    }

    fun selectHomeTab() {
        tabHost?.setCurrentTab(0)
    }

    /**
     * 3001 returns without passing the result to the superclass, 3002 routes the result to
     * fragments, and every other result code goes to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            3001 ->
                return

            3002 -> {
                // pid and wid are null when no data came back and 0 when the extra is missing.
                val pid = if (data != null) data.getLongExtra("pid", 0) else null
                val wid = if (data != null) data.getLongExtra("wid", 0) else null

                when (requestCode) {
                    1001,
                    1002,
                    1003,
                    1004 -> {
                        val homeFragment = supportFragmentManager.findFragmentByTag("library") as? HomeFragment
                        homeFragment?.refreshPics()
                        // The studio is informed when no data came back or wid is non-zero; for
                        // example wid 5 is passed on, while data without a wid reads 0 and is
                        // skipped.
                        if (wid == null || wid != 0L) {
                            val mineFragment = supportFragmentManager.findFragmentByTag("mine") as? MineFragment
                            mineFragment?.handleMessage(requestCode, pid, wid)
                        }
                    }
                    1005 -> (supportFragmentManager.findFragmentByTag("mine") as? MineFragment)?.handleMessage(requestCode, pid, wid)
                    1007 -> {
                        // tid is null when no data came back, and the training fragment reloads
                        // and scrolls using it.
                        val tid = if (data != null) data.getLongExtra("tid", 0) else null

                        val trainingFragment = supportFragmentManager.findFragmentByTag("training") as? TrainingFragment
                        trainingFragment?.reloadAndScrollTo(tid)
                    }
                }

                if (data != null && data.getBooleanExtra("showRateDialog", false)) {
                    if (handler != null) {
                        handler?.postDelayed(object : Runnable {
                            override fun run() {
                                if (!this@MainActivity.isActivityGone()) {
                                    RateDialog(this@MainActivity)
                                            .withClickListener(this@MainActivity)
                                            .show()
                                }
                            }
                        }, 2000)
                    }
                } else if (AdEventDispatcher.hasPending()) {
                    if (handler != null) {
                        handler?.postDelayed(object : Runnable {
                            override fun run() {
                                if (!this@MainActivity.isActivityGone()) {
                                    AdEventDispatcher.dispatch()
                                }
                            }
                        }, 1000)
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onResume() {
        super.onResume()
        // Pairs with onPause so the analytics session follows the activity's foreground time.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Only unregisters if the receiver is still set, because the back-press exit path may already
     * have done it.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver)
        }
        actionReceiver = null
    }

    /**
     * An open drawer is closed first and the press goes no further.
     */
    override fun onBackPressed() {
        if (drawerLayout != null && drawerLayout!!.isDrawerOpen(Gravity.LEFT)) {
            closeDrawer()
            return
        }

        // Exit needs two presses within 2000 ms: a press at 10000 ms records the time, and one at
        // 11500 ms is 1500 ms later, so the app exits; a press at 12500 ms would instead restart
        // the window.
        if (System.currentTimeMillis() - lastBackPressTime <= 2000
                && lastBackPressTime != -1L) {
            if (actionReceiver != null) {
                unregisterReceiver(actionReceiver)
            }
            actionReceiver = null
            finish()
            // finish is followed by a process exit, so later lifecycle callbacks may never run,
            // which is why the receiver is unregistered just before.
            System.exit(0)
        } else {
            Toast.makeText(this, R.string.exit_confirm, Toast.LENGTH_SHORT).show()
            lastBackPressTime = System.currentTimeMillis()
        }
    }

    /**
     * isDestroyed exists only from API 17, so older devices judge by isFinishing alone.
     */
    private fun isActivityGone() = if (isFinishing) true else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) isDestroyed else false

    /**
     * Called once from onCreate after the remote config fetches have been started.
     */
    private fun restoreTrainings() {
        RemoteConfigSync.syncOrderWords()
        RemoteConfigSync.syncChosenList()

        if (AppSettings.isUploadEnabled) {
            // The ids come from a new repository instance on each call, and each id is uploaded in
            // list order.
            val ids = TrainingRepository().getReadyIds()

            // An empty id list uploads nothing.
            for (id in ids.indices) {
                RemoteConfigSync.uploadItem(ids[id])
            }
        }
    }

    /**
     * Inner class so it can run for the activity's lifetime; it is registered in onCreate.
     */
    private inner class TrainingActionReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            when (intent.action) {
                "com.training.ai.upload_action" -> {
                    // -1 marks a missing tid, and such broadcasts are ignored in both branches.
                    val tid = intent.getLongExtra("tid", -1)

                    if (tid != -1L) {
                        RemoteConfigSync.uploadItem(tid)
                    }
                }
                "com.training.ai.skip_action" -> {
                    val tid = intent.getLongExtra("tid", -1)

                    if (tid != -1L) {
                        // A skip action removes the item instead of uploading it.
                        RemoteConfigSync.removeItem(tid)
                    }
                }
                else -> {
                }
            }
        }

    }
}
