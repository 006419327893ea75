/*
 * Shared click handler for every item in the more popup: it closes the popup, then passes the
 * clicked view to BrowserMenuController, which acts on the view's id.
 */
package com.ew.sdk.task.browser;

import android.view.View;
import android.widget.PopupWindow;

import com.ew.sdk.log.Logger;
import com.ew.sdk.task.view.TaskBrowser;

class MoreMenuClickListener implements View.OnClickListener {

    final PopupWindow window;
    final TaskBrowser browser;
    final BrowserMenuController owner;

    MoreMenuClickListener(BrowserMenuController owner, PopupWindow moreMenu, TaskBrowser taskBrowser) {
        this.owner = owner;
        this.window = moreMenu;
        this.browser = taskBrowser;
    }

    @Override
    public void onClick(View v) {
        Logger.log("task browser click more menu");
        // Dismissing first means the menu closes even for ids the controller ignores.
        if (window != null) {
            window.dismiss();
        }
        this.owner.onMenuItemClick(browser, v);
    }
}
