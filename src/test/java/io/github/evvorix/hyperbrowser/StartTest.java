/*
 * Checks the three ways the activity starts: from the launcher with a null intent, from a VIEW
 * intent while Tor is still starting, and from a VIEW intent delivered to a running activity
 * through onNewIntent.
 */
package io.github.evvorix.hyperbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, and links from other apps. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule public final Host host = new Host();

    @Test
    public void launcherOpensOneStartTabAndStartsTor() {
        MainActivity a = host.launch(null);
        assertEquals(1, a.tabs.size());
        assertEquals("1", a.tabCountView.getText().toString());
        // The start page gets the search engine name and its URI-encoded query prefix as query
        // parameters.
        assertEquals("file:///android_asset/newtab.html?e=duckduckgo&n=" + Uri.encode("https://duckduckgo.com/?q="),
                host.loadedUrl());
        assertTrue(a.torManager.bound);
    }

    @Test
    public void viewLinkWaitsOnTorThenLoadsOverHttpsThroughTor() throws Exception {
        MainActivity a = host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org")));
        // Until Tor is ready the link waits behind the Tor page, the address bar shows the host
        // without its scheme, and the proxy rule for every host points at loopback port 9.
        assertEquals("file:///android_asset/tor.html", host.loadedUrl());
        assertEquals("example.org", a.addressBar.getText().toString());
        assertArrayEquals(new String[] {"*", "http://127.0.0.1:9"}, SupportLibReflectionUtil.proxyRules[0]);

        // Once Tor is ready, the held link loads upgraded to https, the proxy moves to Tor's HTTP
        // tunnel port, and the bypass rule <-loopback> removes the implicit loopback exception, so
        // local addresses also go through the proxy.
        assertTrue(host.idleUntilTorReady(30));
        assertEquals("https://example.org", host.loadedUrl());
        assertArrayEquals(new String[] {"*", "http://127.0.0.1:" + host.tor.getHttpTunnelPort()}, SupportLibReflectionUtil.proxyRules[0]);
        assertArrayEquals(new String[] {"<-loopback>"}, SupportLibReflectionUtil.proxyBypass);
    }

    @Test
    public void viewLinkWhileRunningOpensNewTab() {
        // With Tor off, a link that arrives while the activity runs opens a second tab and loads
        // there directly.
        Host.prefs().edit().putBoolean("torEverywhere", false).commit();
        MainActivity a = host.launch(null);
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")));
        assertEquals(2, a.tabs.size());
        assertEquals("2", a.tabCountView.getText().toString());
        assertEquals("https://example.org/a", host.loadedUrl());
    }
}
