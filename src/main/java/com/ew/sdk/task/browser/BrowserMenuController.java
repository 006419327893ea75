/*
 * Builds and drives the chrome of the in-app task browser. It installs a custom action bar view
 * and wires its back and more buttons to an ActionBarClickListener; the more button opens a popup
 * whose items route back through MoreMenuClickListener to onMenuItemClick. It also creates the
 * content RelativeLayout and the WebView, hands the WebView to BrowserWebManager with the action
 * bar's title view, and finally loads the URL and attaches the layout. The expected order is
 * initActionBar, then ensureLayout and createWebView, then loadInLayout, because createWebView
 * needs the custom view. One shared instance serves every browser and holds no per-browser fields.
 */
package com.ew.sdk.task.browser;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ew.sdk.R;
import com.ew.sdk.log.Logger;
import com.ew.sdk.task.core.TaskConfig;
import com.ew.sdk.task.util.TaskUtils;
import com.ew.sdk.task.view.TaskBrowser;
import com.ew.sdk.task.view.TaskBrowserManager;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class BrowserMenuController {

    /**
     * Eagerly created singleton; since the class keeps no state, each call receives everything it
     * needs through its parameters.
     */
    private static final BrowserMenuController instance = new BrowserMenuController();

    private BrowserMenuController() {
    }

    public static BrowserMenuController getInstance() {
        return instance;
    }

    /**
     * 初始化ActionBar
     */
    public ActionBar initActionBar(TaskBrowser taskBrowser, View clickView, ActionBar actionBar) {
        if (taskBrowser == null) {
            return null;
        }

        // Setup runs only when no action bar is passed in, so a non-null one comes back untouched
        // and repeated calls neither re-inflate nor rebind. If the activity has no action bar,
        // null is returned and no buttons are bound.
        if (actionBar == null) {
            actionBar = taskBrowser.getActionBar();
            if (actionBar != null) {
                setupActionBar(taskBrowser, actionBar);
                bindActionBarButtons(taskBrowser, clickView, actionBar);
            }
        }

        return actionBar;
    }

    private void setupActionBar(Activity activity, ActionBar actionBar) {
        actionBar.setIcon(R.mipmap.ew_task_white_back);
        ActionBar.LayoutParams actionBarLayoutParams = new ActionBar.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER);
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            // Without an inflater the icon is set but no custom view is installed, and
            // bindActionBarButtons then finds no custom view and returns early.
            return;
        }
        View actionBarView = layoutInflater.inflate(R.layout.ew_task_actionbar_view, null);
        actionBar.setCustomView(actionBarView, actionBarLayoutParams);

        actionBarView = actionBar.getCustomView();
        // setDisplayOptions(int) replaces every display flag, so only the custom view shows and
        // the default title and home icon are hidden.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        ImageView actionBarMoreButtonView = actionBarView.findViewById(R.id.ew_task_actionbar_more);
        TextView actionBarTitleView = actionBarView.findViewById(R.id.ew_task_actionbar_title);
        actionBar.show();
    }

    private void bindActionBarButtons(TaskBrowser taskBrowser, View clickView, ActionBar actionBar) {
        View mActionBarView = actionBar.getCustomView();
        if (mActionBarView == null) {
            return;
        }

        ImageView actionBarBackButtonView = mActionBarView.findViewById(R.id.ew_task_actionbar_back);
        ImageView actionBarMoreButtonView = mActionBarView.findViewById(R.id.ew_task_actionbar_more);
        // One listener serves both buttons and tells them apart by view identity.
        ActionBarClickListener listener = new ActionBarClickListener(this, actionBarBackButtonView, taskBrowser, actionBarMoreButtonView, clickView, actionBar);

        // Both ids must exist in the inflated layout, since the found views are used without a
        // null check.
        actionBarBackButtonView.setOnClickListener(listener);
        actionBarMoreButtonView.setOnClickListener(listener);
    }

    /**
     * Steps back through the WebView history first and finishes the activity only when there is no
     * history; a null WebView means neither happens.
     */
    void goBackOrFinish(Activity activity, WebView mWebView) {
        if (mWebView != null) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else if (activity != null) {
                activity.finish();
            }
        }
    }

    final void showMoreMenu(TaskBrowser taskBrowser, View clickView, ActionBar actionBar) {
        // Places the popup just below the action bar, measured from the top-right corner because
        // of TOP | END: y is status bar height plus bar height, and x is a 5dp inset from the end
        // edge. For example, a 24px status bar and a 56px bar give y = 80.
        int y = TaskUtils.getStatusBarHeight(taskBrowser) + actionBar.getHeight();
        int x = TaskUtils.dpToPx(taskBrowser, 5f);
        // A new menu view and window are built on every tap; nothing is cached between taps.
        View moreMenuView = taskBrowser.getLayoutInflater().inflate(R.layout.ew_task_actionbar_more_view, null);
        PopupWindow moreMenu = createMoreMenuWindow(taskBrowser, moreMenuView);
        bindMoreMenu(taskBrowser, moreMenuView, moreMenu);
        if (moreMenu != null) {
            moreMenu.showAtLocation(clickView, Gravity.TOP | Gravity.END, x, y);
        }
    }

    private PopupWindow createMoreMenuWindow(Activity activity, View contentView) {
        // Focusable is true, so the popup takes focus. Together with outside-touchable and a
        // non-null background (here an empty bitmap drawable), a touch outside the popup dismisses
        // it.
        PopupWindow moreMenu = new PopupWindow(contentView, WRAP_CONTENT, WRAP_CONTENT, true);
        moreMenu.setOutsideTouchable(true);
        moreMenu.setAnimationStyle(android.R.style.Animation_Dialog);
        moreMenu.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));
        return moreMenu;
    }

    private void bindMoreMenu(TaskBrowser taskBrowser, View moreMenuView, PopupWindow moreMenu) {
        if (moreMenuView == null) {
            return;
        }
        TextView refreshTextView = moreMenuView.findViewById(R.id.ew_task_refresh);
        TextView copyLinkTextView = moreMenuView.findViewById(R.id.ew_task_copy);
        TextView cleanTextView = moreMenuView.findViewById(R.id.ew_task_default_clean);
        TextView openInDefaultBrowserTextView = moreMenuView.findViewById(R.id.ew_task_default_browser);

        refreshTextView.setText(TaskConfig.getInstance().getRefreshText());
        copyLinkTextView.setText(TaskConfig.getInstance().getCopyText());
        openInDefaultBrowserTextView.setText(TaskConfig.getInstance().getDefaultBrowserText());

        // The listener dismisses the popup before forwarding, so every item closes the menu.
        MoreMenuClickListener listener = new MoreMenuClickListener(this, moreMenu, taskBrowser);

        refreshTextView.setOnClickListener(listener);
        copyLinkTextView.setOnClickListener(listener);
        // The clean item gets no text from TaskConfig, and onMenuItemClick has no branch for its
        // id, so tapping it only dismisses the popup.
        cleanTextView.setOnClickListener(listener);
        openInDefaultBrowserTextView.setOnClickListener(listener);
    }

    /**
     * Dispatches on the clicked view's id; any id other than refresh, copy or default browser
     * falls through with no action.
     */
    void onMenuItemClick(TaskBrowser taskBrowser, View clickView) {
        if (clickView == null) {
            return;
        }
        if (taskBrowser == null) {
            return;
        }
        if (clickView.getId() == R.id.ew_task_refresh) {
            Logger.log("task browser click more menu refresh");
            refreshPage(taskBrowser);
        } else if (clickView.getId() == R.id.ew_task_copy) {
            copyLink(taskBrowser);
        } else if (clickView.getId() == R.id.ew_task_default_browser) {
            openInDefaultBrowser(taskBrowser);
        }
    }

    private void refreshPage(TaskBrowser taskBrowser) {
        WebView browser = taskBrowser.getWebView();
        if (browser != null) {
            browser.reload();
        }
    }

    private void copyLink(TaskBrowser taskBrowser) {
        Intent intent = taskBrowser.getIntent();
        if (intent == null) {
            return;
        }
        // The link comes from the "webUrlKey" extra of the intent that started the browser, not
        // from the WebView's current page, so after in-page navigation the original link is what
        // gets copied.
        String taskLink = intent.getStringExtra("webUrlKey");
        TaskUtils.copyToClipboard(taskBrowser, taskLink);
        String toast = TaskConfig.getInstance().getCopySuccessText();
        TaskBrowserManager.getInstance().showToast(taskBrowser, toast);
    }

    private void openInDefaultBrowser(TaskBrowser taskBrowser) {
        Intent intent = taskBrowser.getIntent();
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("webUrlKey");
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        // Uri.parse throws on a null url, and startActivity throws when no app handles
        // ACTION_VIEW; both cases are caught and only printed.
        try {
            i.setData(Uri.parse(url));
            taskBrowser.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the given layout or creates one, and in both cases sets a fully transparent
     * background (colour 0).
     */
    public RelativeLayout ensureLayout(Activity activity, RelativeLayout mContentView) {
        if (mContentView == null) {
            mContentView = new RelativeLayout(activity);
        }
        mContentView.setBackgroundColor(0);
        return mContentView;
    }

    public WebView createWebView(Activity activity, WebView mWebView, ActionBar actionBar) {
        if (mWebView == null) {
            mWebView = new WebView(activity);
        }
        // getCustomView() must be non-null here, so initActionBar has to have installed the custom
        // view first.
        TextView titleTextView = actionBar.getCustomView().findViewById(R.id.ew_task_actionbar_title);
        BrowserWebManager.getInstance().initWebView(activity, mWebView, true, titleTextView);
        BrowserWebManager.getInstance().reset();
        RelativeLayout.LayoutParams fullParams = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        mWebView.setLayoutParams(fullParams);
        return mWebView;
    }

    /**
     * Does nothing if any argument is null. The load starts before the WebView is attached. The
     * layout is added on top of the activity's existing content and fills it. Calling this again
     * with the same views fails, because the WebView already has a parent.
     */
    public void loadInLayout(Activity activity, RelativeLayout mContentView, WebView mWebView, String url) {
        if (activity == null || mWebView == null || mContentView == null) {
            return;
        }
        mWebView.loadUrl(url);
        mContentView.addView(mWebView);
        RelativeLayout.LayoutParams fullParams = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        activity.addContentView(mContentView, fullParams);
    }
}
