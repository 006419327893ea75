// Stand-in for com.ew.sdk.task.browser.BrowserWebManager of the app maker's ad SDK (not served): sets
// up the task browser's WebView so that links open in it and its page title shows in the bar.
package com.ew.sdk.task.browser;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class BrowserWebManager {

    private static final BrowserWebManager instance = new BrowserWebManager();
    private TextView titleView;

    public static BrowserWebManager getInstance() {
        return instance;
    }

    public void initWebView(Activity activity, WebView webView, boolean javaScriptEnabled, TextView titleView) {
        this.titleView = titleView;
        webView.getSettings().setJavaScriptEnabled(javaScriptEnabled);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (BrowserWebManager.this.titleView != null) {
                    BrowserWebManager.this.titleView.setText(title);
                }
            }
        });
    }

    /**
     * Clears the title left from a previous page.
     */
    public void reset() {
        if (titleView != null) {
            titleView.setText("");
        }
    }
}
