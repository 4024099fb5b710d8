/*
 * Drives MainActivity through its user-facing paths: address bar, toolbar, tabs dialog, menu,
 * settings and teardown. The WebView in these runs loads nothing, so tests feed page events by
 * calling the tab's WebViewClient and WebChromeClient directly. Results are read from the WebView
 * shadow's last loaded URL and its recorded calls. Each test starts from launch, which stores
 * torEverywhere as false before the activity starts.
 */
package io.github.evvorix.hyperbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import unnamed.TabState;

/** Address bar, toolbar, tabs, menu, settings and leaving, with IP protection off so that pages load at once. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    @Rule public final Host host = new Host();
    private MainActivity a;

    @Before
    public void launch() {
        // commit writes synchronously, so the activity sees the value when it starts during
        // launch.
        Host.prefs().edit().putBoolean("torEverywhere", false).commit();
        a = host.launch(null);
    }

    private void go(String typed) {
        a.addressBar.setText(typed);
        // Goes through the same editor-action listener that the keyboard's Go key reaches.
        a.addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private void pageStarted(String url) {
        // The activity reacts as if the WebView had started that page, without any real load.
        a.currentTab.webView.getWebViewClient().onPageStarted(a.currentTab.webView, url, null);
    }

    @Test
    public void addressBarLoadsAddressesAndSearches() {
        go("example.org");
        assertEquals("https://example.org", host.loadedUrl());
        go("http://example.org/x");
        // The listener passes the http address through unchanged, so the upgrade to https happens
        // after it.
        assertEquals("https://example.org/x", host.loadedUrl());
        go("wetter berlin");
        // Uri.encode turns the space into %20 after the engine's prefix.
        assertEquals("https://duckduckgo.com/?q=wetter%20berlin", host.loadedUrl());
        go("   ");
        // Blank input trims to empty and loads nothing, so the last URL stays.
        assertEquals("https://duckduckgo.com/?q=wetter%20berlin", host.loadedUrl());
    }

    @Test
    public void addressBarShowsFullAddressWhileFocused() {
        pageStarted("https://www.example.org/");
        assertEquals("example.org", a.addressBar.getText().toString());
        a.addressBar.requestFocus();
        assertEquals("https://www.example.org/", a.addressBar.getText().toString());
        // Focus shows the full address with all of it selected, from 0 to its length.
        assertEquals(a.addressBar.length(), a.addressBar.getSelectionEnd());
        assertEquals(0, a.addressBar.getSelectionStart());
        go("example.com");
        // A handled Go clears focus, which brings the short form back.
        assertFalse(a.addressBar.hasFocus());
    }

    @Test
    public void toolbarNavigatesAndShowsState() {
        View back = a.findViewById(R.id.btnBack);
        // Back is dimmed to 0.35 alpha while the tab cannot go back.
        assertEquals(0.35f, back.getAlpha(), 0.001);
        shadowOf(a.currentTab.webView).setCanGoBack(true);
        // Changing the shadow flag has no visible effect until updateToolbar reads it again.
        a.updateToolbar();
        assertEquals(1f, back.getAlpha(), 0.001);
        back.performClick();
        assertEquals(1, shadowOf(a.currentTab.webView).getGoBackInvocations());

        // Plain http, an .onion host and the start page each give the lock icon a different tint.
        pageStarted("http://example.org/");
        assertEquals(new PorterDuffColorFilter(0xFFFBBF24, PorterDuff.Mode.SRC_ATOP), a.lockIcon.getColorFilter());
        pageStarted("http://abc.onion/");
        assertEquals(new PorterDuffColorFilter(0xFF34D399, PorterDuff.Mode.SRC_ATOP), a.lockIcon.getColorFilter());

        a.findViewById(R.id.btnHome).performClick();
        // Home loads the bundled start page with the engine key in its query.
        assertTrue(host.loadedUrl().startsWith("file:///android_asset/newtab.html?e=duckduckgo"));
        pageStarted(host.loadedUrl());
        assertEquals(new PorterDuffColorFilter(0xFF5C6378, PorterDuff.Mode.SRC_ATOP), a.lockIcon.getColorFilter());

        TabState other = new TabState();
        // 1 + 120 = 121 tabs, and the counter shows at most "99". Only the count matters, so one
        // TabState is added repeatedly.
        for (int i = 0; i < 120; i++) a.tabs.add(other);
        a.updateToolbar();
        assertEquals("99", a.tabCountView.getText().toString());
    }

    @Test
    public void progressAndTitleFollowTheCurrentTabOnly() {
        TabState first = a.currentTab;
        a.openTab("https://example.org");
        // A background tab's progress leaves the bar hidden; only the current tab's progress shows
        // it.
        first.webView.getWebChromeClient().onProgressChanged(first.webView, 40);
        assertEquals(View.INVISIBLE, a.loadProgress.getVisibility());
        a.currentTab.webView.getWebChromeClient().onProgressChanged(a.currentTab.webView, 40);
        assertEquals(View.VISIBLE, a.loadProgress.getVisibility());
        assertEquals(40, a.loadProgress.getProgress());
        first.webView.getWebChromeClient().onReceivedTitle(first.webView, "Erster");
        // Titles are still stored on background tabs.
        assertEquals("Erster", first.title);
    }

    @Test
    public void systemBackClosesFullscreenThenGoesBackThenLeaves() {
        View video = new View(a);
        int[] hidden = {0};
        // onShowCustomView enters fullscreen. The lambda counts how often the app asks to leave
        // it.
        a.currentTab.webView.getWebChromeClient().onShowCustomView(video, () -> hidden[0]++);
        // The first Back leaves fullscreen: the video view is detached and the callback runs once.
        a.onBackPressed();
        assertNull(video.getParent());
        assertEquals(1, hidden[0]);
        shadowOf(a.currentTab.webView).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(a.currentTab.webView).getGoBackInvocations());
        shadowOf(a.currentTab.webView).setCanGoBack(false);
        // With no history left, Back moves the task to the back.
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    private static LinearLayout rows(AlertDialog dialog) {
        // The dialog's view is a ScrollView over one LinearLayout of rows. Each row's child 0 is
        // its label and child 1 its close control.
        ScrollView scroll = (ScrollView) shadowOf(dialog).getView();
        return (LinearLayout) scroll.getChildAt(0);
    }

    @Test
    public void tabsDialogListsSwitchesClosesAndOpens() {
        TabState first = a.currentTab;
        a.openTab("https://example.org/zwei");
        a.currentTab.webView.getWebViewClient().onPageStarted(a.currentTab.webView, "https://example.org/zwei", null);
        a.findViewById(R.id.btnTabs).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("2 Tabs", shadowOf(dialog).getTitle().toString());
        LinearLayout rows = rows(dialog);
        // A tab without a received title is listed as "Neuer Tab" above its short address.
        assertEquals("Neuer Tab\nexample.org/zwei", ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).getText().toString());

        rows.getChildAt(0).performClick();
        assertEquals(first, a.currentTab);

        a.findViewById(R.id.btnTabs).performClick();
        ((ViewGroup) rows((AlertDialog) ShadowAlertDialog.getLatestDialog()).getChildAt(0)).getChildAt(1).performClick();
        // After row 0's close control is clicked, the other tab remains and its page is the
        // current one.
        assertEquals(1, a.tabs.size());
        assertEquals("https://example.org/zwei", host.loadedUrl());
        // A closed tab's WebView is destroyed.
        assertTrue(shadowOf(first.webView).wasDestroyCalled());

        TabState last = a.currentTab;
        ((ViewGroup) rows((AlertDialog) ShadowAlertDialog.getLatestDialog()).getChildAt(0)).getChildAt(1).performClick();
        // Closing the only tab replaces it with a fresh tab on the start page, so the count stays
        // 1.
        assertEquals(1, a.tabs.size());
        assertNotEquals(last, a.currentTab);
        assertTrue(host.loadedUrl().startsWith("file:///android_asset/newtab.html"));

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's tab opens only after the main looper runs its pending work.
        Host.idle(0);
        assertEquals(2, a.tabs.size());
    }

    private Menu menu() {
        a.findViewById(R.id.btnMenu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    private void choose(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // Titles are matched by prefix. The popup's click listener is called directly.
            if (menu.getItem(i).getTitle().toString().startsWith(title)) {
                shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("kein Menüpunkt " + title);
    }

    @Test
    public void menuOpensTabsReloadsAndTellsAbout() throws Exception {
        Menu menu = menu();
        // The menu has exactly four entries.
        assertEquals(4, menu.size());
        choose(menu, "Neuer Tab");
        assertEquals(2, a.tabs.size());
        choose(menu(), "Neu laden");
        assertEquals(1, shadowOf(a.currentTab.webView).getReloadInvocations());
        while (!a.trackerBlocklist.loaded) Thread.sleep(10);
        // The blocklist loads off the main thread. The loop above waits in real time until its
        // loaded flag is set, because the About text includes the number of blocked domains.
        choose(menu(), "Über Hyper");
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Hyper Browser 1.0.0", shadowOf(about).getTitle().toString());
        // The number in the message must equal the loaded set's size.
        assertTrue(shadowOf(about).getMessage().toString().contains("(" + a.trackerBlocklist.blockedHosts.size() + " Domains)"));
        assertTrue(a.trackerBlocklist.blockedHosts.contains("doubleclick.net"));
    }

    @Test
    public void settingsStoreSwitchesAndTheSearchEngine() {
        choose(menu(), "Einstellungen");
        LinearLayout box = (LinearLayout) ((ScrollView) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView()).getChildAt(0);
        // These are the expected states in switch order. torEverywhere starts off because launch
        // stored false.
        boolean[] defaults = {false, true, true, false, true};
        String[] keys = {"torEverywhere", "blockTrackers", "httpsOnly", "safest", "clearOnExit"};
        for (int i = 0; i < keys.length; i++) {
            Switch sw = (Switch) box.getChildAt(i);
            assertEquals(keys[i], defaults[i], sw.isChecked());
            sw.setChecked(!defaults[i]);
            // Each toggle is written to the prefs at once, with no dialog button pressed.
            assertEquals(keys[i], !defaults[i], Host.prefs().getBoolean(keys[i], defaults[i]));
        }
        ((Switch) box.getChildAt(0)).setChecked(false);
        // After the loop, safest is on and torEverywhere has been switched back off. A new tab
        // opened now must have JavaScript disabled.
        a.openTab("https://example.org");
        assertFalse(a.currentTab.webView.getSettings().getJavaScriptEnabled());

        // Child 5, after the five switches, is the search engine row.
        TextView engine = (TextView) box.getChildAt(5);
        assertEquals("Suchmaschine: DuckDuckGo  ›", engine.getText().toString());
        engine.performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The picker shows one item per engines row.
        assertEquals(3, picker.getListView().getAdapter().getCount());
        shadowOf(picker).clickOnItem(1);
        assertEquals("startpage", Host.prefs().getString("engine", null));
        assertEquals("Suchmaschine: Startpage  ›", engine.getText().toString());
        // The next search uses the new engine at once.
        go("wetter berlin");
        assertEquals("https://www.startpage.com/do/search?query=wetter%20berlin", host.loadedUrl());
    }

    @Test
    public void leavingWipesDataOnlyWithClearOnExit() {
        CookieManager.getInstance().setCookie("https://example.org", "id=1");
        TabState tab = a.currentTab;
        // finish followed by destroy runs the activity's teardown.
        a.finish();
        host.controller.destroy();
        // clearOnExit is on by default, so cookies, cache and history are wiped and the WebView is
        // destroyed.
        assertNull(CookieManager.getInstance().getCookie("https://example.org"));
        assertTrue(shadowOf(tab.webView).wasClearCacheCalled());
        assertTrue(shadowOf(tab.webView).wasClearHistoryCalled());
        assertTrue(shadowOf(tab.webView).wasDestroyCalled());
    }

    @Test
    public void leavingKeepsDataWithoutClearOnExit() {
        Host.prefs().edit().putBoolean("clearOnExit", false).commit();
        CookieManager.getInstance().setCookie("https://example.org", "id=1");
        TabState tab = a.currentTab;
        a.finish();
        host.controller.destroy();
        // With clearOnExit off, the cookie and history survive, but the WebView is still
        // destroyed.
        assertEquals("id=1", CookieManager.getInstance().getCookie("https://example.org"));
        assertFalse(shadowOf(tab.webView).wasClearHistoryCalled());
        assertTrue(shadowOf(tab.webView).wasDestroyCalled());
    }
}
