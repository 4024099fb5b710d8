/*
 * Handles page events, errors and network requests for one tab's WebView on behalf of
 * MainActivity. Each page start and finish injects a script that strips WebRTC and media device
 * APIs, and after load a probe reports what remains to ScriptResultCallback. A page start records
 * the tab's URL and resets its blocked count. Requests are refused while Tor is enabled but not
 * ready, and subresources on blocklisted hosts get an empty 403. Main-frame navigations may be
 * rerouted through the activity after an HTTPS upgrade, and load or certificate errors become the
 * activity's error page.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.github.evvorix.hyperbrowser.MainActivity;

import java.io.ByteArrayInputStream;

public final class BrowserWebViewClient extends WebViewClient {
    public final TabState tabState;
    public final MainActivity activity;

    public BrowserWebViewClient(MainActivity mainActivity, TabState tabState) {
        super();
        this.activity = mainActivity;
        this.tabState = tabState;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        // Removes WebRTC and media device APIs from the page and its iframes.
        webView.evaluateJavascript("(function(){var K=['RTCPeerConnection','webkitRTCPeerConnection','mozRTCPeerConnection','RTCDataChannel','RTCIceCandidate','RTCSessionDescription','RTCRtpSender','RTCRtpReceiver','RTCRtpTransceiver','RTCIceTransport','RTCDtlsTransport','RTCSctpTransport'];function kill(o){K.forEach(function(k){try{delete o[k];}catch(e){}try{Object.defineProperty(o,k,{get:function(){return undefined;},set:function(){},configurable:false});}catch(e){}});try{if(o.navigator&&o.navigator.mediaDevices){Object.defineProperty(o.navigator,'mediaDevices',{get:function(){return undefined;},configurable:false});}}catch(e){}try{if(o.navigator){Object.defineProperty(o.navigator,'getUserMedia',{value:undefined});Object.defineProperty(o.navigator,'webkitGetUserMedia',{value:undefined});}}catch(e){}}kill(window);try{var d=Object.getOwnPropertyDescriptor(HTMLIFrameElement.prototype,'contentWindow');Object.defineProperty(HTMLIFrameElement.prototype,'contentWindow',{get:function(){var w=d.get.call(this);try{if(w)kill(w);}catch(e){}return w;},configurable:false});}catch(e){}})();",
                null);
        // Reports the types of RTCPeerConnection and webkitRTCPeerConnection after the removal
        // script has run, to be logged together with the URL.
        webView.evaluateJavascript("(function(){return typeof RTCPeerConnection+'/'+typeof webkitRTCPeerConnection})()", new ScriptResultCallback(url));
        if (this.tabState == activity.currentTab) {
            // The progress bar and toolbar are only touched for the tab that
            // is currently shown.
            activity.loadProgress.setVisibility(View.INVISIBLE);
            activity.updateToolbar();
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        // Same removal script as in onPageFinished, applied here as soon as navigation begins.
        webView.evaluateJavascript("(function(){var K=['RTCPeerConnection','webkitRTCPeerConnection','mozRTCPeerConnection','RTCDataChannel','RTCIceCandidate','RTCSessionDescription','RTCRtpSender','RTCRtpReceiver','RTCRtpTransceiver','RTCIceTransport','RTCDtlsTransport','RTCSctpTransport'];function kill(o){K.forEach(function(k){try{delete o[k];}catch(e){}try{Object.defineProperty(o,k,{get:function(){return undefined;},set:function(){},configurable:false});}catch(e){}});try{if(o.navigator&&o.navigator.mediaDevices){Object.defineProperty(o.navigator,'mediaDevices',{get:function(){return undefined;},configurable:false});}}catch(e){}try{if(o.navigator){Object.defineProperty(o.navigator,'getUserMedia',{value:undefined});Object.defineProperty(o.navigator,'webkitGetUserMedia',{value:undefined});}}catch(e){}}kill(window);try{var d=Object.getOwnPropertyDescriptor(HTMLIFrameElement.prototype,'contentWindow');Object.defineProperty(HTMLIFrameElement.prototype,'contentWindow',{get:function(){var w=d.get.call(this);try{if(w)kill(w);}catch(e){}return w;},configurable:false});}catch(e){}})();",
                null);
        // The tor.html asset page leaves the tab's URL and blocked count untouched; the new-tab
        // asset clears the stored URL.
        if (url != null && !url.startsWith("file:///android_asset/tor.html")) {
            tabState.url = url.startsWith("file:///android_asset/newtab.html") ? "" : url;
            // Resets the count of blocked requests for the new page.
            tabState.blockedCount = 0;
        }
        if (tabState == activity.currentTab) {
            activity.loadProgress.setVisibility(View.VISIBLE);
            activity.updateToolbar();
        }
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // Errors from subresources and iframes are ignored, so only a failed page load shows the
        // error page.
        if (!webResourceRequest.isForMainFrame()) {
            return;
        }
        int errorCode = webResourceError.getErrorCode();
        // String.valueOf keeps a null description from throwing; it becomes the text null.
        String message = String.valueOf(webResourceError.getDescription());
        // Proxy and tunnel failures get the Tor message.
        if (errorCode != ERROR_PROXY_AUTHENTICATION && !message.contains("PROXY") && !message.contains("TUNNEL")) {
            // The remaining cases pick a German message for a failed TLS handshake, an unknown
            // host, or anything else, and the last one includes the WebView's own description.
            if (errorCode == ERROR_FAILED_SSL_HANDSHAKE) {
                message = "Diese Seite bietet keine sichere Verbindung an. Hyper öffnet sie deshalb nicht.";
            } else {
                if (errorCode == ERROR_HOST_LOOKUP) {
                    message = "Die Adresse wurde nicht gefunden. Prüfe die Schreibweise.";
                } else {
                    message = "Die Seite konnte nicht geladen werden (" + message + ").";
                }
            }
        } else {
            message = "Keine Verbindung über Tor. Zum Schutz deiner IP-Adresse geht nichts am Tor-Netzwerk vorbei. Lade die Seite gleich noch einmal.";
        }
        MainActivity.showErrorPage(this.tabState, webResourceRequest.getUrl().toString(), message);
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // Always cancels, so a page with a certificate error never loads.
        sslErrorHandler.cancel();
        MainActivity.showErrorPage(this.tabState, sslError.getUrl(), "Das Sicherheitszertifikat dieser Seite ist ungültig. Jemand könnte versuchen, deine Daten abzufangen – Hyper öffnet solche Seiten nicht.");
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // WebView calls this off the UI thread. Returning null lets the request load normally, and
        // a returned WebResourceResponse replaces it.
        Uri url = webResourceRequest.getUrl();
        String scheme = url.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            // While Tor is on but not ready, every http and https request, main frame included,
            // gets an empty 403, so nothing is fetched outside Tor.
            if (this.activity.settingsStore.isTorEnabled() && !this.activity.torManager.isReady()) {
                return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked", null, new ByteArrayInputStream(new byte[0]));
            }
            // Only subresources are checked against the blocklist, and only when the blockTrackers
            // preference is on, which is its default.
            if (!webResourceRequest.isForMainFrame() && ((SharedPreferences) this.activity.settingsStore.prefs).getBoolean("blockTrackers", true)) {
                TrackerBlocklist trackerBlocklist = this.activity.trackerBlocklist;
                String host = url.getHost();
                // Until the blocklist has loaded it is skipped, so requests made before then are
                // not filtered.
                if (trackerBlocklist.loaded && host != null) {
                    host = host.toLowerCase();
                    // Checks the host and each parent domain against the blocklist.
                    while (true) {
                        if (trackerBlocklist.blockedHosts.contains(host)) {
                            // Posted with runOnUiThread because this callback runs off the UI
                            // thread.
                            this.activity.runOnUiThread(new TorWorker(this, (byte) 2));
                            return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked", null, new ByteArrayInputStream(new byte[0]));
                        }
                        // The leftmost label is dropped each round, and the loop stops before a
                        // single label is left, so a.ads.example.com checks itself,
                        // ads.example.com and example.com but never com. A trailing dot also ends
                        // the loop.
                        int dot = host.indexOf('.');
                        if (dot < 0 || dot == host.length() - 1) {
                            break;
                        }
                        host = host.substring(dot + 1);
                        if (host.indexOf('.') < 0) {
                            break;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Returning true stops WebView from loading the URL itself.
        String uri = webResourceRequest.getUrl().toString();
        String scheme = webResourceRequest.getUrl().getScheme();
        // URLs without a scheme are refused.
        if (scheme == null) {
            return true;
        }
        if (scheme.equals("http") || scheme.equals("https")) {
            if (webResourceRequest.isForMainFrame()) {
                // A main-frame load proceeds in WebView only when the HTTPS upgrade leaves the URL
                // unchanged and Tor is off or ready. Otherwise this load is cancelled and the
                // upgraded URL goes to the activity's loadUrl for this tab.
                String target = activity.upgradeToHttps(uri);
                if (target.equals(uri) && (!activity.settingsStore.isTorEnabled() || activity.torManager.isReady())) {
                    return false;
                }
                activity.loadUrl(this.tabState, target);
                return true;
            }
            // Subframe http and https loads are left to WebView.
            return false;
        }
        if (uri.startsWith("file:///android_asset/")) {
            return false;
        }
        // Every other scheme is blocked; only the app's bundled asset pages are allowed.
        return true;
    }
}
