/*
 * Shows the terms page, a bundled HTML asset, in a WebView under a toolbar whose back arrow takes
 * the same exit path as the system back key. onCreate builds the screen. onBackPressed adds a
 * slide-out animation. onResume and onPause report to MobclickAgent as a pair, and
 * onDetachedFromWindow hands the WebView to clearWebView for teardown.
 */
package com.learn.draw.sub.activity

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.learn.draw.sub.R
import com.umeng.analytics.MobclickAgent

class TermActivity : AppCompatActivity() {

    @SuppressLint("WrongViewCast")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The light status bar flag, which asks for dark status bar icons, exists only from API 23
        // (M), so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_webview)

        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setTitle(R.string.term_title)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back))

        // The toolbar arrow goes through onBackPressed, so it plays the same exit animation as the
        // back key.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        val webView = findViewById<WebView>(R.id.web_view)
        webView.loadUrl("file:///android_asset/html/terms.html")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // An enter animation of 0 leaves the screen underneath still while this one slides out
        // with activity_bottom_out.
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

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        clearWebView()
    }

    private fun clearWebView() {
        // The view is looked up again rather than kept in a field, and the null check skips
        // teardown when the layout has no web_view.
        val webView = findViewById<WebView>(R.id.web_view)
        if (webView != null) {
            val parent = webView.parent
            if (parent != null) {
                (parent as ViewGroup).removeView(webView)
            }
            // The view is detached from its parent before loading stops and state is cleared, so
            // destroy comes last; any exception from destroy is swallowed so teardown cannot crash
            // the activity.
            webView.stopLoading()
            webView.settings.javaScriptEnabled = false
            webView.clearHistory()
            webView.clearView()
            webView.removeAllViews()
            try {
                webView.destroy()
            } catch (e: Exception) {
                // Ignore
            }
        }
    }
}
