// Stand-in for com.ew.sdk.task.view.TaskBrowser of the app maker's ad SDK (not served): the activity
// showing a task's web page (intent extra "webUrlKey") under the SDK's browser bar. It does the host's
// part only: the bar, the layout and the WebView come from BrowserMenuController.
package com.ew.sdk.task.view;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ew.sdk.task.browser.BrowserMenuController;

public class TaskBrowser extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserMenuController controller = BrowserMenuController.getInstance();
        ActionBar actionBar = controller.initActionBar(this, getWindow().getDecorView(), null);
        RelativeLayout contentView = controller.ensureLayout(this, null);
        webView = controller.createWebView(this, null, actionBar);
        controller.loadInLayout(this, contentView, webView, getIntent().getStringExtra("webUrlKey"));
    }

    public WebView getWebView() {
        return webView;
    }
}
