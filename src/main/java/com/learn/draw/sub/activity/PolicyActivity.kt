/*
 * Shows the policy page from a bundled HTML asset in a WebView under a toolbar. The toolbar's up
 * arrow goes through the same back handling as the system back key. Resume and pause are reported
 * to the Umeng analytics agent. When the window detaches, the WebView is taken down.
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

class PolicyActivity : AppCompatActivity() {

    @SuppressLint("WrongViewCast")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The light status bar flag exists only from API 23, so older versions keep the default
        // status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_webview)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setTitle(R.string.policy_title)
        setSupportActionBar(toolbar)
        // supportActionBar is set by setSupportActionBar just above, so these non-null assertions
        // depend on that call coming first.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        val back = ContextCompat.getDrawable(this, R.drawable.ic_back)
        supportActionBar!!.setHomeAsUpIndicator(back)
        // Calling onBackPressed gives the toolbar arrow the same exit animation as the back key.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@PolicyActivity.onBackPressed()
            }
        })
        val webView = findViewById<WebView>(R.id.web_view)
        webView.loadUrl("file:///android_asset/html/policy.html")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Enter animation 0 means the activity underneath appears without animation while this one
        // slides out.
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
        val webView = findViewById<WebView?>(R.id.web_view)
        // The WebView is detached from its parent before being stopped, cleared and destroyed.
        if (null != webView) {
            val parent = webView.parent
            if (null != parent) {
                (parent as ViewGroup).removeView(webView)
            }
            webView.stopLoading()
            val setting = webView.settings
            setting.javaScriptEnabled = false
            webView.clearHistory()
            webView.clearView()
            webView.removeAllViews()
            // Any exception from destroy is caught and ignored, so teardown does not throw out of
            // onDetachedFromWindow.
            try {
                webView.destroy()
            } catch (e: Exception) {
            }
        }
    }
}
