/*
 * Routes taps on the custom action bar's back and more buttons to the shared
 * BrowserMenuController, keeping the exact views it compares against and the anchor and action bar
 * the popup needs.
 */
package com.ew.sdk.task.browser;

import android.app.ActionBar;
import android.view.View;
import android.widget.ImageView;

import com.ew.sdk.task.view.TaskBrowser;

class ActionBarClickListener implements View.OnClickListener {

    final TaskBrowser browser;
    final ImageView moreButton;
    final ImageView backButton;
    final BrowserMenuController owner;

    final ActionBar actionBar;
    final View moreView;

    ActionBarClickListener(BrowserMenuController controller, ImageView backButton, TaskBrowser taskBrowser, ImageView moreButton, View clickView, ActionBar actionBar) {
        this.owner = controller;
        this.backButton = backButton;
        this.browser = taskBrowser;
        this.moreButton = moreButton;
        this.moreView = clickView;
        this.actionBar = actionBar;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity, so any other view passed in is ignored.
        if (v == backButton) {
            if (browser != null) {
                this.owner.goBackOrFinish(browser, browser.getWebView());
            }
        } else if (v == moreButton) {
            // showMoreMenu reads the action bar height and the browser's inflater, so both must be
            // set when the more button is tapped.
            this.owner.showMoreMenu(browser, moreView, actionBar);
        }
    }
}
