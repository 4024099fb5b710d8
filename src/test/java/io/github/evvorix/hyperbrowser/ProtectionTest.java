/*
 * Drives one launched activity's current tab by hand. It calls the tab's WebViewClient,
 * WebChromeClient and download listener directly, the way WebView would, then checks the URL the
 * host recorded as loaded, the shadowed settings and the pages loaded through loadDataWithBaseURL.
 * Most tests first turn off the torEverywhere preference through launchWithoutTor, so that loads
 * go straight to the network instead of waiting on Tor. The helpers client, follow and intercept
 * all read the client from the shadow of a.currentTab.webView, so they act on whichever tab is
 * current at the time of the call. Preferences are committed synchronously, and the next client
 * call already sees the change, as the httpsOnly and blockTrackers checks show.
 */
package io.github.evvorix.hyperbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.chromium.support_lib_boundary.util.Features;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import unnamed.WebFeatures;

/** HTTPS upgrade, tracker blocking, tab hardening, error pages, downloads and permissions;
 * the test does the WebView's part of calling the tab's clients. */
@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {
    /**
     * JUnit rule that launches the activity for each test and supplies the preferences, request
     * builders and the last loaded URL used below.
     */
    @Rule public final Host host = new Host();

    /**
     * The preference is committed before launch, so later loads in the test are not held behind
     * the Tor wait page or blocked with 403 as in TorTest.
     */
    private MainActivity launchWithoutTor() {
        Host.prefs().edit().putBoolean("torEverywhere", false).commit();
        return host.launch(null);
    }

    /**
     * Read fresh on every call, so a tab opened during a test is the one used from then on.
     */
    private static WebViewClient client(MainActivity a) {
        return shadowOf(a.currentTab.webView).getWebViewClient();
    }

    /**
     * Asks the client about a main-frame navigation. True means the client took it over (loaded
     * something else or refused it); false lets WebView go on with the URL.
     */
    private static boolean follow(MainActivity a, String url) {
        return client(a).shouldOverrideUrlLoading(a.currentTab.webView, Host.request(url, true));
    }

    @Test
    public void followedLinksAreUpgradedToHttps() {
        MainActivity a = launchWithoutTor();
        assertTrue(follow(a, "http://example.org/a"));
        assertEquals("https://example.org/a", host.loadedUrl());
        // An https link passes untouched, and a request with the main-frame flag false is never
        // rewritten.
        assertFalse(follow(a, "https://example.org/b"));
        assertFalse(client(a).shouldOverrideUrlLoading(a.currentTab.webView, Host.request("http://example.org/frame", false)));
    }

    @Test
    public void localAndOnionAddressesStayHttpAndOtherSchemesAreRefused() {
        MainActivity a = launchWithoutTor();
        // Onion, localhost, loopback and private LAN addresses pass over plain http rather than
        // being upgraded.
        for (String url : new String[] {"http://abc.onion/", "http://localhost/", "http://127.0.0.1/", "http://192.168.1.1/"}) {
            assertFalse(url, follow(a, url));
        }
        // An intent: URL, a javascript: URL and a string with no scheme are all swallowed without
        // a load; the app's own asset file URL passes.
        assertTrue(follow(a, "intent://scan#Intent;end"));
        assertTrue(follow(a, "javascript:alert(1)"));
        assertTrue(follow(a, "example.org"));
        assertFalse(follow(a, "file:///android_asset/newtab.html"));
        // With httpsOnly off, the kind of http link that was upgraded above now passes through as
        // it is.
        Host.prefs().edit().putBoolean("httpsOnly", false).commit();
        assertFalse(follow(a, "http://example.org/"));
    }

    /**
     * Returns null when the request may go to the network, or else the response the client serves
     * in its place.
     */
    private static WebResourceResponse intercept(MainActivity a, String url, boolean mainFrame) {
        return client(a).shouldInterceptRequest(a.currentTab.webView, Host.request(url, mainFrame));
    }

    @Test
    public void trackersAreBlockedAndCounted() throws Exception {
        MainActivity a = launchWithoutTor();
        while (!a.trackerBlocklist.loaded) Thread.sleep(10);
        // A subframe script on a listed host gets an empty 403 response, raises the tab's
        // blockedCount to 1 and puts that count on the shield badge.
        WebResourceResponse blocked = intercept(a, "https://stats.g.doubleclick.net/p.js", false);
        assertEquals(403, blocked.getStatusCode());
        assertEquals(-1, blocked.getData().read());
        assertEquals(1, a.currentTab.blockedCount);
        assertEquals("1", a.shieldBadge.getText().toString());
        // Main-frame requests are not blocked even on a listed host; an unlisted host passes, and
        // so does the one-label host net, which is only a suffix of a listed name.
        assertNull(intercept(a, "https://doubleclick.net/", true));
        assertNull(intercept(a, "https://example.org/app.js", false));
        assertNull(intercept(a, "https://net/", false));

        // A new page start resets the tab's counter to zero.
        client(a).onPageStarted(a.currentTab.webView, "https://example.org/", null);
        assertEquals(0, a.currentTab.blockedCount);
        Host.prefs().edit().putBoolean("blockTrackers", false).commit();
        // With blockTrackers off, a listed host passes.
        assertNull(intercept(a, "https://doubleclick.net/ad.js", false));
    }

    @Test
    public void eachTabIsHardened() {
        MainActivity a = launchWithoutTor();
        WebView view = a.currentTab.webView;
        WebSettings s = view.getSettings();
        // The tab runs JavaScript but has no file or content access, no Safe Browsing and no
        // third-party cookies, and its user agent carries the Chrome mobile token without the wv
        // marker.
        assertTrue(s.getJavaScriptEnabled());
        assertFalse(s.getAllowFileAccess());
        assertFalse(s.getAllowContentAccess());
        assertFalse(s.getSafeBrowsingEnabled());
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(view));
        assertTrue(s.getUserAgentString().contains("Chrome/130.0.0.0 Mobile"));
        assertFalse(s.getUserAgentString().contains("; wv"));
        // The reflection util records what the support-library glue was told: darkening set to
        // false, an empty X-Requested-With allow list, and one document-start script mentioning
        // RTCPeerConnection for the origin pattern *.
        assertEquals(Boolean.FALSE, SupportLibReflectionUtil.algorithmicDarkening.get(s));
        assertTrue(SupportLibReflectionUtil.requestedWithAllowList.get(s).isEmpty());
        String script = SupportLibReflectionUtil.documentStartScripts.get(view).keySet().iterator().next();
        assertTrue(script.contains("RTCPeerConnection"));
        assertArrayEquals(new String[] {"*"}, SupportLibReflectionUtil.documentStartScripts.get(view).get(script));

        // When a page finishes, the client also evaluates a check on typeof RTCPeerConnection and
        // passes a callback for its result.
        client(a).onPageFinished(view, "https://example.org/");
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("typeof RTCPeerConnection"));
        assertNotNull(shadowOf(view).getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void tabOpensWithoutFeaturesTheProviderLacks() {
        MainActivity a = launchWithoutTor();
        // Two features are removed from the provider's list only for the openTab call; the finally
        // block puts them back so that later tests see the full set.
        List<String> lacking = new ArrayList<>(List.of(Features.DOCUMENT_START_SCRIPT, Features.ALGORITHMIC_DARKENING));
        WebFeatures.supportedFeatures.removeAll(lacking);
        try {
            a.openTab("https://example.org");
        } finally {
            WebFeatures.supportedFeatures.addAll(lacking);
        }
        // The tab still loads, but no document-start script and no darkening value are recorded
        // for it.
        assertEquals("https://example.org", host.loadedUrl());
        assertNull(SupportLibReflectionUtil.documentStartScripts.get(a.currentTab.webView));
        assertNull(SupportLibReflectionUtil.algorithmicDarkening.get(a.currentTab.webView.getSettings()));
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return description; }
        };
    }

    /**
     * Fails a main-frame load whose URL holds < and >. historyUrl keeps the raw URL, so the
     * history entry points at the failed address, while the page body shows it HTML-escaped as
     * &lt;b&gt;.
     */
    private static String failMainFrame(MainActivity a, int code, String description) {
        client(a).onReceivedError(a.currentTab.webView, Host.request("https://example.org/?a=<b>", true), error(code, description));
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(a.currentTab.webView).getLastLoadDataWithBaseURL();
        assertEquals("https://example.org/?a=<b>", page.historyUrl);
        assertTrue(page.data.contains("https://example.org/?a=&lt;b&gt;"));
        return page.data;
    }

    @Test
    public void failedLoadsShowTheirErrorPage() {
        MainActivity a = launchWithoutTor();
        // The error code picks the page text. ERROR_CONNECT with the tunnel-failure description
        // counts as a Tor connection failure, like proxy authentication, and an unmatched code
        // such as ERROR_TIMEOUT shows its description in parentheses.
        assertTrue(failMainFrame(a, WebViewClient.ERROR_PROXY_AUTHENTICATION, "x").contains("Keine Verbindung über Tor"));
        assertTrue(failMainFrame(a, WebViewClient.ERROR_CONNECT, "net::ERR_TUNNEL_CONNECTION_FAILED").contains("Keine Verbindung über Tor"));
        assertTrue(failMainFrame(a, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "x").contains("keine sichere Verbindung"));
        assertTrue(failMainFrame(a, WebViewClient.ERROR_HOST_LOOKUP, "x").contains("nicht gefunden"));
        assertTrue(failMainFrame(a, WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT").contains("(net::ERR_TIMED_OUT)"));

        // A failed subresource (main-frame flag false) leaves the last loadDataWithBaseURL record
        // as it was.
        ShadowWebView.LoadDataWithBaseURL before = shadowOf(a.currentTab.webView).getLastLoadDataWithBaseURL();
        client(a).onReceivedError(a.currentTab.webView, Host.request("https://example.org/img.png", false), error(-2, "x"));
        assertEquals(before, shadowOf(a.currentTab.webView).getLastLoadDataWithBaseURL());
    }

    @Test
    public void certificateErrorsCancelAndShowTheirPage() {
        MainActivity a = launchWithoutTor();
        // A one-element array lets the anonymous handler record the cancel; proceed throws, so any
        // attempt to continue past the error fails the test.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
            @Override public void proceed() { throw new AssertionError("proceeded"); }
        };
        // An SSL_UNTRUSTED error for bad.example must cancel the handler and load the certificate
        // page, with historyUrl set to the failed URL.
        client(a).onReceivedSslError(a.currentTab.webView, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://bad.example/"));
        assertTrue(cancelled[0]);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(a.currentTab.webView).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("Sicherheitszertifikat"));
        assertEquals("https://bad.example/", page.historyUrl);
    }

    @Test
    public void withoutProxySupportTorPagesNeverLoadDirectly() {
        // Tor stays on here. With proxyOverrideSupported false, a load must not go out directly:
        // the tab gets the no-proxy page, and the last loaded URL is still the start page.
        MainActivity a = host.launch(null);
        a.proxyOverrideSupported = false;
        a.loadUrl(a.currentTab, "https://example.org");
        assertTrue(shadowOf(a.currentTab.webView).getLastLoadDataWithBaseURL().data.contains("unterstützt keinen Proxy"));
        assertTrue(host.loadedUrl().startsWith("file:///android_asset/newtab.html"));
    }

    @Test
    public void downloadsPermissionsAndFullscreen() {
        MainActivity a = launchWithoutTor();
        WebView view = a.currentTab.webView;
        // A download is refused with a toast instead of being started.
        shadowOf(view).getDownloadListener().onDownloadStart("https://example.org/f.zip", "", "", "application/zip", 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Downloads sind abgeschaltet"));

        // The callback stores its three arguments; the origin is answered with allow false and
        // retain false.
        Object[] geo = new Object[3];
        view.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.org",
                (origin, allow, retain) -> { geo[0] = origin; geo[1] = allow; geo[2] = retain; });
        assertArrayEquals(new Object[] {"https://example.org", false, false}, geo);
        boolean[] denied = {false};
        // A camera request must be denied; grant throws if it is called.
        view.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://example.org"); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);

        // The first custom view is attached to the window's decor view and becomes fullscreenView;
        // its hide callback throws, so it must not be called.
        View video = new View(a);
        view.getWebChromeClient().onShowCustomView(video, () -> { throw new AssertionError("hidden"); });
        assertEquals(a.getWindow().getDecorView(), video.getParent());
        // A second custom view while one is showing is refused through its callback and is never
        // attached.
        View second = new View(a);
        boolean[] refused = {false};
        view.getWebChromeClient().onShowCustomView(second, () -> refused[0] = true);
        assertTrue(refused[0]);
        assertNull(second.getParent());
        assertEquals(video, a.fullscreenView);
        // Hiding the view detaches it and clears fullscreenView.
        view.getWebChromeClient().onHideCustomView();
        assertNull(video.getParent());
        assertNull(a.fullscreenView);
    }
}
