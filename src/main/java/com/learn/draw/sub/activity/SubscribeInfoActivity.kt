/*
 * Shows subscription info in a WebView, built from a bundled HTML asset picked by language and
 * country, with prices filled in. When billing has details for all three subscription SKUs, their
 * prices replace the placeholders and the currency tip is removed. Otherwise fixed dollar prices
 * and the currency tip string are used. The WebView is torn down when the activity's window
 * detaches.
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
import com.learn.draw.sub.export.BillingManager
import com.umeng.analytics.MobclickAgent
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

class SubscribeInfoActivity : AppCompatActivity() {

    @SuppressLint("WrongViewCast")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_webview)

        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setTitle(R.string.sub_info_title)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        val upArrow = ContextCompat.getDrawable(this, R.drawable.ic_back)
        supportActionBar!!.setHomeAsUpIndicator(upArrow)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        val webView = findViewById<WebView>(R.id.web_view)
        // The asset is html/subscribe_en.html by default. Language zh with country cn uses
        // cn.html, and any other zh country uses hk.html.
        var path = "en.html"
        val language = com.learn.draw.sub.AppSettings.instance.language
        if ("zh".equals(language, ignoreCase = true)) {
            val country = com.learn.draw.sub.AppSettings.instance.country
            path = if ("cn".equals(country, ignoreCase = true)) {
                "cn.html"
            } else {
                "hk.html"
            }
        }

        var stream: InputStream? = null
        var streamReader: InputStreamReader? = null
        var input: BufferedReader? = null
        val buf = StringBuffer("")
        // Each line is appended with a newline, and the streams are closed in finally whether or
        // not reading succeeds.
        try {
            stream = assets.open("html/subscribe_$path")
            streamReader = InputStreamReader(stream)
            input = BufferedReader(streamReader)
            var line: String? = input.readLine()
            while (line != null) {
                buf.append(line).append("\n")
                line = input.readLine()
            }
        } finally {
            stream?.close()
            streamReader?.close()
            input?.close()
        }
        // Billing prices are used only when all three SKUs are present in skuDetails.
        val skuList = BillingManager.getInstance().skuDetails
        var content = if (skuList[BillingManager.weeklySku] != null
                && skuList[BillingManager.monthlySku] != null && skuList[BillingManager.yearlySku] != null) {
            buf.toString().replace("{sub_info_tip_currency}", "", false)
                    .replace("{week_price}", skuList[BillingManager.weeklySku]!!.price, false)
                    .replace("{month_price}", skuList[BillingManager.monthlySku]!!.price, false)
                    .replace("{year_price}", skuList[BillingManager.yearlySku]!!.price, false)
        } else {
            buf.toString().replace("{sub_info_tip_currency}", getString(R.string.sub_info_tip_currency), false)
                    .replace("{week_price}", "\$5.99", false)
                    .replace("{month_price}", "\$8.99", false)
                    .replace("{year_price}", "\$59.99", false)
        }
        // The page is loaded from the filled-in string with a null base URL and UTF-8 encoding.
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null)
    }

    override fun onBackPressed() {
        super.onBackPressed()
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
        releaseWebView()
    }

    private fun releaseWebView() {
        // Returns early if the view cannot be found. Otherwise the WebView is detached from its
        // parent, stopped, has JavaScript disabled and is cleared before destroy, and any
        // exception from destroy is ignored.
        val webView = findViewById<WebView>(R.id.web_view) ?: return

        val parent = webView.parent
        if (parent != null) {
            (parent as ViewGroup).removeView(webView)
        }
        webView.stopLoading()
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = false
        webView.clearHistory()
        webView.clearView()
        webView.removeAllViews()
        try {
            webView.destroy()
        } catch (ignored: Exception) {
        }

    }
}
