/*
 * Exercises the Tor side of the activity: the wait page and 403 blocking while Tor starts, status
 * text and progress, readiness switching the proxy to Tor's HTTP tunnel, the STATUS broadcasts,
 * the on/off switch, new identity and the protection dialog. Most tests start with a VIEW link and
 * Tor on, so the tab holds pendingUrl until Tor is ready. host.idleUntilTorReady(30) runs the main
 * looper until then, and host.tor supplies the tunnel port and counts NEWNYM requests. Status
 * changes are either run directly through StatusUpdater or sent as local broadcasts, and the
 * looper is then idled so they take effect.
 */
package io.github.evvorix.hyperbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.widget.PopupMenu;
import android.widget.Switch;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.torproject.jni.TorService;

import unnamed.BroadcastRegistry;
import unnamed.StatusUpdater;
import unnamed.TorManager;
import unnamed.TorToggleListener;

/** IP protection, new identity and the protection dialog. */
@RunWith(RobolectricTestRunner.class)
public class TorTest {
    @Rule public final Host host = new Host();

    /**
     * Tor is on by default, so this link is held behind the Tor wait page.
     */
    private MainActivity launchWithLink() {
        return host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org")));
    }

    /**
     * Every request here is main-frame; before Tor is ready even these get a 403.
     */
    private static WebResourceResponse intercept(MainActivity a, String url) {
        return a.currentTab.webView.getWebViewClient().shouldInterceptRequest(a.currentTab.webView, Host.request(url, true));
    }

    @Test
    public void whileTorStartsPagesWaitAndShowProgress() {
        MainActivity a = launchWithLink();
        assertEquals("file:///android_asset/tor.html", host.loadedUrl());
        assertEquals("example.org", a.addressBar.getText().toString());
        // Both https and http are refused, so nothing leaves the device directly while Tor starts.
        assertEquals(403, intercept(a, "https://example.org/").getStatusCode());
        assertEquals(403, intercept(a, "http://example.org/").getStatusCode());
        assertEquals(View.VISIBLE, a.torBar.getVisibility());
        assertEquals("Starte Tor …", a.torText.getText().toString());

        // Runs one status update inline: the English bootstrap summary becomes its German text,
        // and 45 becomes the "45 %" label and the bar's progress.
        new StatusUpdater(a.torManager, "starting", 45, TorManager.statusMessage("Loading relay descriptors")).run();
        assertEquals("Lade Informationen über Relais …", a.torText.getText().toString());
        assertEquals("45 %", a.torPercent.getText().toString());
        assertEquals(45, a.torProgressBar.getProgress());

        // Item 2 is new identity. Clicking item 3 while Tor starts neither reloads the WebView nor
        // drops the held pendingUrl.
        a.findViewById(R.id.btnMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Neue Identität (neue IP)", menu.getMenu().findItem(2).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(3));
        assertEquals(0, shadowOf(a.currentTab.webView).getReloadInvocations());
        assertEquals("https://example.org", a.currentTab.pendingUrl);
    }

    @Test
    public void bootstrapSummariesReadInGerman() {
        // Several relay-related summaries collapse into the same message.
        assertEquals("Verbinde mit einem Tor-Relais …", TorManager.statusMessage("Handshaking with a relay"));
        assertEquals("Verbinde mit einem Tor-Relais …", TorManager.statusMessage("Connecting to a relay to build circuits"));
        assertEquals("Lade das Verzeichnis des Tor-Netzwerks …", TorManager.statusMessage("Loading networkstatus consensus"));
        assertEquals("Baue einen verschlüsselten Tunnel auf …", TorManager.statusMessage("Establishing a Tor circuit"));
        assertEquals("Starte Tor …", TorManager.statusMessage("Starting"));
    }

    @Test
    public void readyTorCarriesWaitingPagesAndSaysSoOnce() throws Exception {
        MainActivity a = launchWithLink();
        // Readiness loads the held link over https through the tunnel port and stops the 403
        // blocking.
        assertTrue(host.idleUntilTorReady(30));
        assertEquals("https://example.org", host.loadedUrl());
        assertEquals("http://127.0.0.1:" + host.tor.getHttpTunnelPort(), SupportLibReflectionUtil.proxyRules[0][1]);
        assertNull(intercept(a, "https://example.org/"));
        // The connected message stays up and the bar hides after 3000 ms of idling; a repeated
        // ready status does not show it again.
        assertEquals(View.VISIBLE, a.torBar.getVisibility());
        assertTrue(a.torText.getText().toString().startsWith("Mit Tor verbunden"));
        Host.idle(3000);
        assertEquals(View.GONE, a.torBar.getVisibility());
        a.updateTorStatus("ready", 100, "");
        assertEquals(View.GONE, a.torBar.getVisibility());
    }

    /**
     * Sends a STATUS broadcast through the local registry, then idles the looper so the receiver
     * has run before the caller checks the state.
     */
    private static void status(String value) {
        BroadcastRegistry.instance.sendBroadcast(new Intent("org.torproject.android.intent.action.STATUS")
                .putExtra("org.torproject.android.intent.extra.STATUS", value));
        Host.idle(0);
    }

    @Test
    public void statusBroadcastsStartTheWatchOrShowTheRetryBar() throws Exception {
        MainActivity a = launchWithLink();
        // Only ON starts the watch before the 8 s delay after binding.
        status("ON");
        // ON starts the watch worker at once; joining the worker and idling delivers its result,
        // after which the manager is ready.
        assertNotNull(a.torManager.worker);
        a.torManager.worker.join();
        Host.idle(0);
        assertTrue(a.torManager.isReady());

        // OFF puts the manager into error, shows the retry bar and sets the proxy back to loopback
        // port 9, so traffic stays blocked.
        status("OFF");
        assertEquals("error", a.torManager.status);
        assertEquals("Keine Verbindung zu Tor. Zum Schutz bleibt das Internet gesperrt.", a.torText.getText().toString());
        assertEquals(View.VISIBLE, a.torRetry.getVisibility());
        assertEquals("http://127.0.0.1:9", SupportLibReflectionUtil.proxyRules[0][1]);

        // Retry schedules an alarm that relaunches MainActivity, then kills its own process.
        a.torRetry.performClick();
        AlarmManager alarms = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        assertEquals(MainActivity.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void switchingIpProtectionOffAndOn() {
        MainActivity a = launchWithLink();
        // Turning the preference off through the listener clears the proxy rules, loads the held
        // link directly, hides the badge and the bar, and ends the blocking.
        new TorToggleListener(a, "torEverywhere").onCheckedChanged(new Switch(a), false);
        Host.idle(0);
        assertNull(SupportLibReflectionUtil.proxyRules);
        assertEquals("https://example.org", host.loadedUrl());
        assertEquals(View.GONE, a.torBadge.getVisibility());
        assertEquals(View.GONE, a.torBar.getVisibility());
        assertNull(intercept(a, "https://example.org/"));
    }

    @Test
    public void switchingIpProtectionOnStartsTorAndBlocks() {
        // Launched with Tor off, the service is not bound; turning it on binds it, sets the port-9
        // rule and blocks requests at once.
        Host.prefs().edit().putBoolean("torEverywhere", false).commit();
        MainActivity a = host.launch(null);
        assertFalse(a.torManager.bound);
        new TorToggleListener(a, "torEverywhere").onCheckedChanged(new Switch(a), true);
        Host.idle(0);
        assertTrue(a.torManager.bound);
        assertEquals("http://127.0.0.1:9", SupportLibReflectionUtil.proxyRules[0][1]);
        assertEquals(403, intercept(a, "https://example.org/").getStatusCode());
        assertEquals(View.VISIBLE, a.torBadge.getVisibility());
    }

    @Test
    public void newIdentityWipesAndAsksTorForNewPaths() throws Exception {
        MainActivity a = launchWithLink();
        assertTrue(host.idleUntilTorReady(30));
        // New identity must wipe this cookie, show a toast, send one NEWNYM and reload the tab,
        // keeping the tunnel proxy.
        CookieManager.getInstance().setCookie("https://example.org", "id=1");
        a.newIdentity();
        assertNull(CookieManager.getInstance().getCookie("https://example.org"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Neue Identität"));
        // Tor is asked off the main thread, so the count is polled for at most 5 s (500 × 10 ms).
        for (int i = 0; i < 500 && host.tor.newnymCount == 0; i++) Thread.sleep(10);
        assertEquals(1, host.tor.newnymCount);
        // The reload arrives through the main looper, so the loop both idles the looper and sleeps
        // until it shows up or 500 rounds pass.
        for (int i = 0; i < 500 && shadowOf(a.currentTab.webView).getReloadInvocations() == 0; i++) {
            Host.idle(10);
            Thread.sleep(10);
        }
        assertEquals(1, shadowOf(a.currentTab.webView).getReloadInvocations());
        assertEquals("http://127.0.0.1:" + host.tor.getHttpTunnelPort(), SupportLibReflectionUtil.proxyRules[0][1]);
        assertEquals("http://127.0.0.1:" + host.tor.getHttpTunnelPort(), a.currentProxy);
    }

    private static AlertDialog protection(MainActivity a) {
        // The shield badge opens the protection dialog, which is then the latest AlertDialog.
        a.shieldBadge.performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void protectionDialogTellsHostTrackersAndTorState() throws Exception {
        MainActivity a = host.launch(null);
        // Before any page and before readiness, the message shows a title line, a zero tracker
        // count, the connecting state and DNS over Tor.
        String message = shadowOf(protection(a)).getMessage().toString();
        assertTrue(message.startsWith("Hyper Browser\n\n0 Tracker & Werbung auf dieser Seite blockiert"));
        assertTrue(message.contains("Tor verbindet sich"));
        assertTrue(message.contains("✓ DNS läuft über Tor"));

        assertTrue(host.idleUntilTorReady(30));
        // After a real page start, the title line is the page's host; the Tor badge opens the same
        // dialog, and its positive button starts a new identity.
        a.loadUrl(a.currentTab, "https://www.example.org/a");
        a.currentTab.webView.getWebViewClient().onPageStarted(a.currentTab.webView, "https://www.example.org/a", null);
        a.torBadge.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("www.example.org\n\n"));
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Über Tor verbunden"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Neue Identität"));

        // With Tor off, the dialog says the IP is visible and the new-identity button is not
        // shown.
        new TorToggleListener(a, "torEverywhere").onCheckedChanged(new Switch(a), false);
        AlertDialog off = protection(a);
        assertTrue(shadowOf(off).getMessage().toString().contains("IP sichtbar"));
        assertFalse(off.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
    }
}
