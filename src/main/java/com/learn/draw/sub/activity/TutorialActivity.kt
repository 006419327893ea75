/*
 * Runs a four-page tutorial in a ViewPager with a dot indicator and one button that steps forward
 * and, on the last page, wraps back to the first. The activity listens to both its own pager and
 * the button. onClick only moves the pager, and onPageSelected then updates the indicator, the
 * adapter's animations and the button label. A swipe and a button press therefore take the same
 * path.
 */
package com.learn.draw.sub.activity

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.learn.draw.sub.R
import com.learn.draw.sub.a.TutorialAdapter
import com.learn.draw.sub.widget.RadiosView
import com.umeng.analytics.MobclickAgent

class TutorialActivity : AppCompatActivity(), ViewPager.OnPageChangeListener, View.OnClickListener {


  private var pager: ViewPager? = null
  private var radios: RadiosView? = null
  private var adapter: TutorialAdapter? = null
  private var nextButton: TextView? = null

  override fun onPageScrollStateChanged(state: Int) {

  }

  override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

  }

  /**
   * The page count of 4 is fixed here and in onClick. Positions 0 to 2 show the "next" label and
   * position 3 shows the review label. For example, selecting position 3 sets the indicator to 3
   * of 4 and the label to tutorial_review.
   */
  override fun onPageSelected(position: Int) {
    radios?.setIndicator(position, 4)
    adapter?.updateAnimations(position)
    nextButton?.setText(if (position < 3) R.string.tutorial_next else R.string.tutorial_review)
  }

  @SuppressLint("WrongViewCast")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val decor = window.decorView
      decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
    setContentView(R.layout.activity_tutorial)

    val toolbar = findViewById<Toolbar>(R.id.tool_bar)
    toolbar.setTitle(R.string.tutorial_title)
    nextButton = findViewById(R.id.next)
    nextButton?.setOnClickListener(this)
    setSupportActionBar(toolbar)
    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    supportActionBar!!.setDisplayShowHomeEnabled(true)
    supportActionBar!!.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back))

    toolbar.setNavigationOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        onBackPressed()
      }
    })

    pager = findViewById(R.id.view_pager)
    radios = findViewById(R.id.radios)
    // With four pages, a limit of 3 keeps every page alive on either side of the current one, so
    // the adapter's views are not rebuilt while paging.
    pager?.setOffscreenPageLimit(3)
    pager?.setOverScrollMode(View.OVER_SCROLL_NEVER)
    pager?.addOnPageChangeListener(this)
    adapter = TutorialAdapter(layoutInflater)
    pager?.setAdapter(adapter)
    pager?.setCurrentItem(0)
  }

  override fun onClick(v: View?) {
    // If the pager is null, the fallback 0 leads only to null-safe calls that do nothing.
    val currentItem = pager?.currentItem ?: 0
    // From page 2 the button moves to page 3. From page 3 it wraps to page 0, and onPageSelected
    // then resets the label to "next".
    if (currentItem < 3) {
      pager?.setCurrentItem(currentItem + 1)
    } else {
      pager?.setCurrentItem(0)
    }
  }

  override fun onBackPressed() {
    super.onBackPressed()
    // This is the same slide-out exit the toolbar arrow triggers, because its listener calls this
    // method.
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
}
