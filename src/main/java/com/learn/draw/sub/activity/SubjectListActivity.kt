/*
 * Lists the visible subjects and opens SubjectActivity for the tapped one, passing the tapped
 * view's screen bounds as extras. While that screen is open, a broadcast receiver hides or shows
 * the tapped view on request. A result code goes back to the caller on back, and it becomes 3002
 * once SubjectActivity returns 3002. A quick rightward swipe from the left edge also goes back
 * with the same result.
 */
package com.learn.draw.sub.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View
import com.learn.draw.sub.R
import com.learn.draw.sub.callback.DrawListener
import com.learn.draw.sub.database.entity.Subject
import com.learn.draw.sub.database.repository.SubjectRepository
import com.learn.draw.sub.view.recycler.SubjectListRecyclerView

class SubjectListActivity : AppCompatActivity(), View.OnClickListener, DrawListener {

    private var recyclerView: SubjectListRecyclerView? = null
    private var subjects: ArrayList<Subject>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window!!.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_subject_list)
        recyclerView = findViewById(R.id.recycler_view)
        // The recycler view reports taps through onFrameDrawn on this activity.
        recyclerView?.listener = this
        findViewById<View>(R.id.back).setOnClickListener(this)

        val repository = SubjectRepository()
        subjects = repository.getVisibleSubjects()
        recyclerView?.setData(subjects!!)
        // Replaces the pixel defaults of the swipe fields with dimension resources for this screen
        // density.
        loadDimensions()
    }


    private var transitionView: View? = null
    private var receiver: BroadcastReceiver? = null

    /**
     * Passes the subject id as "sId" and the view's left, top, width and height as extras, then
     * starts SubjectActivity with request code 1005.
     */
    override fun onFrameDrawn(subjectId: Long, view: View, left: Int, top: Int, width: Int, height: Int) {

        val intent = Intent(this@SubjectListActivity, SubjectActivity::class.java)
        intent.putExtra("sId", subjectId)
        intent.putExtra("top", top)
        intent.putExtra("left", left)
        intent.putExtra("width", width)
        intent.putExtra("height", height)
        transitionView = view
        startActivityForResult(intent, 1005)

        // Only an exit fade is set; no enter animation plays for the new screen.
        overridePendingTransition(0, R.anim.activity_fade_exit)

        // Broadcasts on this action show or hide the tapped view until it is made visible again.
        // The receiver is unregistered in onDestroy. The one from an earlier tap is unregistered
        // first.
        receiver?.let { unregisterReceiver(it) }
        receiver = VisibilityReceiver()
        val myFilter = IntentFilter()
        myFilter.addAction("com.draw_ai.translate_animator_action")
        registerReceiver(receiver, myFilter)
    }

    override fun onClick(view: View) {
        onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other result goes to super, and 3002 is kept even if a later result differs.
        if (resultCode == 3002) {
            this.resultCode = 3002
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * This code is returned to the caller on back. It starts at 3001 and stays 3002 once
     * SubjectActivity has returned 3002.
     */
    private var resultCode = 3001

    override fun onDestroy() {
        super.onDestroy()
        if (receiver != null) {
            unregisterReceiver(receiver)
            receiver = null
        }
    }

    override fun onBackPressed() {
        setResult(resultCode)
        super.onBackPressed()
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out)
    }

    // Edge swipe: a touch that starts within edgeWidth px of the left edge and moves right
    // more than swipeThreshold px within 200 ms goes back.
    private var edgeWidth: Int = 60
    private var swipeThreshold = 240
    private var touchDownTime: Long = 0
    private var touchDownX: Float = 0.toFloat()
    private var touchDownY: Float = 0.toFloat()

    private fun loadDimensions() {
        edgeWidth = resources.getDimensionPixelSize(R.dimen.dimen_20dp)
        swipeThreshold = resources.getDimensionPixelSize(R.dimen.dimen_80dp)
    }

    /**
     * Detects a quick rightward swipe from the left edge of the screen and goes back.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only a down inside the edge strip records its time and position. A down elsewhere leaves
        // the old values, so an up is compared with the last edge down. Example: down at x=10,
        // then up 150 ms later at x=300 with a 40 px vertical shift and a 240 px threshold, goes
        // back.
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            if (ev.x < edgeWidth) {
                touchDownTime = System.currentTimeMillis()
                touchDownX = ev.x
                touchDownY = ev.y
            }
        } else if (ev != null && ev.action == MotionEvent.ACTION_UP) {
            if (System.currentTimeMillis() - touchDownTime < 200) {
                val distanceX = ev.x - touchDownX
                val shiftY = ev.y - touchDownY
                if (distanceX > swipeThreshold && distanceX > Math.abs(shiftY)) {
                    setResult(resultCode)
                    super.onBackPressed()
                    overridePendingTransition(R.anim.activity_left_in_quick, R.anim.activity_right_out_quick)
                }
            }
        }
        // The event is always passed on, even after a swipe has triggered back.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The "visible" extra defaults to false. Once a visible broadcast arrives, transitionView is
     * cleared, so later broadcasts change nothing until another tap.
     */
    private inner class VisibilityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val visible = intent.getBooleanExtra("visible", false)
            if (transitionView != null) {
                transitionView!!.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            }
            if (visible) {
                transitionView = null
            }
        }
    }
}
