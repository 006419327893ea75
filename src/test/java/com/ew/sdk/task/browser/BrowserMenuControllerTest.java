/*
 * Robolectric tests of TaskBrowser's action bar and overflow menu. Each test starts the activity
 * with a page address in the webUrlKey extra, then checks what a bar button or menu item does to
 * the web view shadow, the clipboard, toasts or started intents. clickMenuItem opens the menu
 * through the bar's more button and also checks that the menu closes after the choice.
 */
package com.ew.sdk.task.browser;

import android.app.ActionBar;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.PopupWindow;

import com.ew.sdk.R;
import com.ew.sdk.task.view.TaskBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserMenuControllerTest {

    /**
     * Passed as the extra and expected back as the loaded page, the copied text and the VIEW
     * intent's data.
     */
    private static final String URL = "http://127.0.0.1/task";
    private final Application app = RuntimeEnvironment.getApplication();

    private TaskBrowser open() {
        Intent intent = new Intent(app, TaskBrowser.class).putExtra("webUrlKey", URL);
        // setup() takes the activity through create, start and resume to visible, so the action
        // bar and web view exist when a test reads them.
        return Robolectric.buildActivity(TaskBrowser.class, intent).setup().get();
    }

    private void clickMenuItem(TaskBrowser browser, int itemId) {
        browser.getActionBar().getCustomView().findViewById(R.id.ew_task_actionbar_more).performClick();
        // The menu is a PopupWindow, found as the latest one the application shadow recorded.
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(itemId).performClick();
        assertFalse(menu.isShowing());
    }

    @Test
    public void showsTheBarOverTheLoadedPage() {
        TaskBrowser browser = open();
        ActionBar bar = browser.getActionBar();
        assertTrue(bar.isShowing());
        // Equality with DISPLAY_SHOW_CUSTOM alone means the title and home options are both off.
        assertEquals(ActionBar.DISPLAY_SHOW_CUSTOM, bar.getDisplayOptions());
        assertTrue(bar.getCustomView().findViewById(R.id.ew_task_actionbar_back).isShown());
        assertEquals(URL, shadowOf(browser.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsThePage() {
        TaskBrowser browser = open();
        clickMenuItem(browser, R.id.ew_task_refresh);
        assertEquals(1, shadowOf(browser.getWebView()).getReloadInvocations());
    }

    @Test
    public void copyPutsTheLinkOnTheClipboard() {
        TaskBrowser browser = open();
        clickMenuItem(browser, R.id.ew_task_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(URL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensTheLinkInTheDefaultBrowser() {
        TaskBrowser browser = open();
        clickMenuItem(browser, R.id.ew_task_default_browser);
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(URL), started.getData());
    }

    @Test
    public void backGoesBackInTheHistoryThenFinishes() {
        TaskBrowser browser = open();
        // Two history entries give the first back press a page to return to. The test expects that
        // press to call goBack once without finishing, and the second press to finish the
        // activity.
        shadowOf(browser.getWebView()).pushEntryToHistory(URL);
        shadowOf(browser.getWebView()).pushEntryToHistory("http://127.0.0.1/next");
        browser.getActionBar().getCustomView().findViewById(R.id.ew_task_actionbar_back).performClick();
        assertEquals(1, shadowOf(browser.getWebView()).getGoBackInvocations());
        assertFalse(browser.isFinishing());
        browser.getActionBar().getCustomView().findViewById(R.id.ew_task_actionbar_back).performClick();
        assertTrue(browser.isFinishing());
    }
}
