/*
 * Runs a privacy-focused browser in one activity. onCreate sets up the views, a settings store
 * backed by the "hyper" preferences, a background thread for the tracker blocklist, a user agent
 * derived from the installed WebView, and the process-wide TorManager, then calls applyProxy with
 * a command to run once the proxy is set. Each tab is a TabState that owns a locked-down WebView:
 * openTab configures it, showTab puts it in the container, and loadUrl sends navigation through
 * the HTTPS upgrade. When Tor is enabled, loadUrl also holds the target until currentProxy points
 * at the tunnel port. updateToolbar, updateTorStatus and the dialogs read this shared tab and
 * proxy state to render it.
 */
package io.github.evvorix.hyperbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;
import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

import unnamed.ProxyTask;
import unnamed.WebSettingsHelper;
import unnamed.TorToggleListener;
import unnamed.FeatureGate;
import unnamed.WebViewCompat;
import unnamed.BrowserChromeClient;
import unnamed.WebViewProviderHolder;
import unnamed.BackgroundTask;
import unnamed.BrowserWebViewClient;
import unnamed.TrackerBlocklist;
import unnamed.TabState;
import unnamed.ReflectionBridge;
import unnamed.ProxyConfig;
import unnamed.WebViewCompatFactory;
import unnamed.ProxyRule;
import unnamed.UrlFocusListener;
import unnamed.BlockedDownloadListener;
import unnamed.DialogClickListener;
import unnamed.TabCloseListener;
import unnamed.TorManager;
import unnamed.ProxyCallback;
import unnamed.UiUpdate;
import unnamed.NavigationClickListener;
import unnamed.ActivityCommand;
import unnamed.AddressEditorActionListener;

/**
 * Hyper Browser – maximale Privatsphäre auf Android.
 *
 *  • erzwingt HTTPS
 *  • blockiert Drittanbieter-Cookies
 *  • blockiert WebRTC
 *  • blockiert Werbe- und Tracking-Domains
 *  • eigenes Tor integriert
 */
public class MainActivity extends Activity {

    // Mobile Chrome – ohne "; wv" im UA
    public String userAgent;

    /**
     * Every opened tab in the order it was opened; onDestroy walks this list to clear and destroy
     * each WebView, and the toolbar shows its size capped at 99.
     */
    public final ArrayList<TabState> tabs = new ArrayList<>();
    /**
     * The tab whose WebView is currently in webContainer; it stays null until the first showTab,
     * and updateToolbar returns early while it is null.
     */
    public TabState currentTab;
    /**
     * Shared with the BackgroundTask thread started in onCreate, so it is already in use before
     * any tab exists.
     */
    public final TrackerBlocklist trackerBlocklist = new TrackerBlocklist();

    /**
     * Holds the "hyper" SharedPreferences in its prefs field, which is cast back at each read; it
     * is assigned in onCreate before any code here reads a setting.
     */
    public WebViewCompatFactory settingsStore;

    /** Zuletzt gesetzte Proxy-Adresse */
    public String currentProxy = "";
    /**
     * Read once in onCreate. When false, applyProxy only runs its callback, and loadUrl with Tor
     * enabled shows an error page instead of holding the page for Tor.
     */
    public boolean proxyOverrideSupported;
    /** Tracking darüber ob die Tor-Fortschrittsleiste schon als "Verbunden" angezeigt wurde */
    public boolean torReadyShown;

    /**
     * The same object as the static TorManager.instance, rebound to this activity in onCreate.
     */
    public TorManager torManager;

    public FrameLayout webContainer;
    public ProgressBar loadProgress;
    public EditText addressBar;
    public ImageView lockIcon;
    public TextView shieldBadge;
    public TextView torBadge;
    public TextView tabCountView;

    public LinearLayout torBar;
    public TextView torText;
    public TextView torPercent;
    public TextView torRetry;
    public ProgressBar torProgressBar;

    /**
     * Set and cleared as a pair; onBackPressed calls fullscreenCallback whenever fullscreenView is
     * non-null.
     */
    public View fullscreenView;
    public WebChromeClient.CustomViewCallback fullscreenCallback;

    // ---------------------------------------------------------------------
    //  Lifecycle
    // ---------------------------------------------------------------------

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keine Screenshots außerhalb von Debug-Builds
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            // FLAG_SECURE keeps the window out of screenshots and screen recordings; it is applied
            // only when the app is not debuggable.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                                 WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_main);

        settingsStore = new WebViewCompatFactory();
        // The store must exist before the listeners and applyProxy below, because isTorEnabled and
        // the other settings reads go through prefs.
        settingsStore.prefs = getSharedPreferences("hyper", MODE_PRIVATE);

        // Blockliste im Hintergrund initialisieren
        new Thread(new BackgroundTask(trackerBlocklist, this, (byte) 0)).start();

        // These lookups need the layout inflated by setContentView above, otherwise findViewById
        // returns null.
        webContainer = findViewById(R.id.webContainer);
        loadProgress = findViewById(R.id.progress);
        addressBar = findViewById(R.id.address);
        lockIcon = findViewById(R.id.lock);
        shieldBadge = findViewById(R.id.shield);
        torBadge = findViewById(R.id.torBadge);
        tabCountView = findViewById(R.id.tabCount);

        torBar = findViewById(R.id.torBar);
        torText = findViewById(R.id.torText);
        torPercent = findViewById(R.id.torPct);
        torRetry = findViewById(R.id.torRetry);
        torProgressBar = findViewById(R.id.torProgress);

        // Checked once here; applyProxy, loadUrl and newIdentity all branch on this flag later.
        proxyOverrideSupported =
            FeatureGate.isSupported("PROXY_OVERRIDE");

        // User-Agent aus der echten WebView-Version ableiten, mit "wv" raus
        String ua = WebSettings.getDefaultUserAgent(this);
        Matcher m = Pattern.compile("Chrome/(\\d+)").matcher(ua);
        String version = m.find() ? m.group(1) : "130";
        userAgent = String.format(Locale.ROOT,
            "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/%s.0.0.0 Mobile Safari/537.36", version);

        // Gemeinsame Tor-Instanz holen bzw. anlegen und an diese Activity binden
        // One TorManager per process. It is created once under the class lock, and each new
        // activity rebinds it to itself, so callbacks reach the current activity.
        synchronized (TorManager.class) {
            TorManager current = TorManager.instance;
            if (current == null) {
                current = new TorManager(this);
                TorManager.instance = current;
            }
            current.activity = this;
            torManager = current;
        }

        // Each control gets the same listener class with its own byte selector; which action a
        // selector triggers is decided inside NavigationClickListener.
        findViewById(R.id.btnBack).setOnClickListener(new NavigationClickListener(this, (byte) 0));
        findViewById(R.id.btnForward).setOnClickListener(new NavigationClickListener(this, (byte) 1));
        findViewById(R.id.btnHome).setOnClickListener(new NavigationClickListener(this, (byte) 2));
        findViewById(R.id.btnTabs).setOnClickListener(new NavigationClickListener(this, (byte) 3));
        findViewById(R.id.btnMenu).setOnClickListener(new NavigationClickListener(this, (byte) 4));
        shieldBadge.setOnClickListener(new NavigationClickListener(this, (byte) 5));
        torBadge.setOnClickListener(new NavigationClickListener(this, (byte) 6));
        torRetry.setOnClickListener(new NavigationClickListener(this, (byte) 7));

        addressBar.setOnEditorActionListener(new AddressEditorActionListener(this));
        addressBar.setOnFocusChangeListener(new UrlFocusListener(this));

        // No tab is opened directly in onCreate; the command with selector 2 is passed as onReady
        // and runs when applyProxy reports completion, or at once if proxy override is
        // unsupported.
        applyProxy(new ActivityCommand(this, (byte) 2));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only VIEW intents that carry data are handled, and each one opens a new tab rather than
        // reusing the current one.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            openTab(intent.getDataString());
        }
    }

    @Override
    public final void onDestroy() {
        // Data is wiped only when the activity is really finishing, so a recreation keeps cookies
        // and storage; a missing clearOnExit key counts as true.
        if (isFinishing() && ((SharedPreferences) settingsStore.prefs).getBoolean("clearOnExit", true)) {
            CookieManager.getInstance().removeAllCookies(null);
            WebStorage.getInstance().deleteAllData();
            // clearCache(true) removes the disk cache files as well as the in-memory cache.
            for (TabState t : tabs) { t.webView.clearCache(true); t.webView.clearHistory(); }
        }
        // WebViews are destroyed on every destroy, recreation included, because each was created
        // with this activity as its context.
        for (TabState t : tabs) t.webView.destroy();
        if (isFinishing()) {
            // After a real finish the process is killed before super.onDestroy runs, which also
            // drops the static TorManager instance, so the next launch creates a new one.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------------
    //  Tabs
    // ---------------------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    public final void openTab(String initialUrl) {
        TabState tab = new TabState();
        tab.title = "Neuer Tab";
        tab.url = "";
        tab.blockedCount = 0;

        WebView wv = new WebView(this);
        tab.webView = wv;
        // Matches the background of showErrorPage, so a blank tab and the error page share one
        // base color.
        wv.setBackgroundColor(Color.parseColor("#0B0D12"));

        WebSettings s = wv.getSettings();
        // The "safest" preference turns JavaScript off; it is read once per tab, so a change only
        // affects tabs opened afterwards.
        s.setJavaScriptEnabled(!((SharedPreferences) settingsStore.prefs).getBoolean("safest", false));
        s.setDomStorageEnabled(true);          // für Login-Sitzungen nötig
        s.setAllowFileAccess(false);           // keine file://-Inhalte
        s.setAllowContentAccess(false);
        s.setGeolocationEnabled(false);
        s.setSaveFormData(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setUserAgentString(userAgent);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // The helper is only called from API 26 on, where the Safe Browsing setting exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WebSettingsHelper.disableSafeBrowsing(s);
        }
        // Optional features follow one pattern: the isSupported gate, then an isAvailable check
        // that throws, then the settings are converted through the compat converter and cast to
        // the boundary interface. An empty allow list sends the X-Requested-With header to no
        // origin.
        if (FeatureGate.isSupported("REQUESTED_WITH_HEADER_ALLOW_LIST")) {
            Set<String> allowed = Collections.emptySet();
            if (!FeatureGate.REQUESTED_WITH_HEADER_ALLOW_LIST.isAvailable()) {
                throw FeatureGate.unsupported();
            }
            ReflectionBridge.cast(WebSettingsBoundaryInterface.class,
                    ((WebkitToCompatConverterBoundaryInterface) WebViewCompat.compatConverter.prefs).convertSettings(s))
                    .setRequestedWithHeaderOriginAllowList(allowed);
        }
        // Disallowing algorithmic darkening leaves pages in their own colors instead of having the
        // WebView darken them.
        if (FeatureGate.isSupported("ALGORITHMIC_DARKENING")) {
            if (!FeatureGate.ALGORITHMIC_DARKENING.isAvailable()) {
                throw FeatureGate.unsupported();
            }
            ReflectionBridge.cast(WebSettingsBoundaryInterface.class,
                    ((WebkitToCompatConverterBoundaryInterface) WebViewCompat.compatConverter.prefs).convertSettings(s))
                    .setAlgorithmicDarkeningAllowed(false);
        }
        // Third-party cookies are refused per WebView, so every new tab has to repeat this call.
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, false);

        // WebRTC-Schnittstellen entfernen, bevor ein Seitenskript läuft – auch in iframes.
        if (FeatureGate.isSupported("DOCUMENT_START_SCRIPT")) {
            // The script deletes each named RTC constructor on the window and redefines it as a
            // non-configurable getter that returns undefined. It hides navigator.mediaDevices and
            // getUserMedia in the same way, and wraps HTMLIFrameElement's contentWindow getter so
            // each child window gets the same treatment when a script reads it.
            String webRtcGuard = "(function(){var K=['RTCPeerConnection','webkitRTCPeerConnection','mozRTCPeerConnection','RTCDataChannel','RTCIceCandidate','RTCSessionDescription','RTCRtpSender','RTCRtpReceiver','RTCRtpTransceiver','RTCIceTransport','RTCDtlsTransport','RTCSctpTransport'];function kill(o){K.forEach(function(k){try{delete o[k];}catch(e){}try{Object.defineProperty(o,k,{get:function(){return undefined;},set:function(){},configurable:false});}catch(e){}});try{if(o.navigator&&o.navigator.mediaDevices){Object.defineProperty(o.navigator,'mediaDevices',{get:function(){return undefined;},configurable:false});}}catch(e){}try{if(o.navigator){Object.defineProperty(o.navigator,'getUserMedia',{value:undefined});Object.defineProperty(o.navigator,'webkitGetUserMedia',{value:undefined});}}catch(e){}}kill(window);try{var d=Object.getOwnPropertyDescriptor(HTMLIFrameElement.prototype,'contentWindow');Object.defineProperty(HTMLIFrameElement.prototype,'contentWindow',{get:function(){var w=d.get.call(this);try{if(w)kill(w);}catch(e){}return w;},configurable:false});}catch(e){}})();";

            // The single "*" rule makes the script run for every origin, including the iframes the
            // script itself also covers.
            Set<String> origins = new HashSet<>(Collections.singletonList("*"));
            if (!FeatureGate.DOCUMENT_START_SCRIPT.isAvailable()) {
                throw FeatureGate.unsupported();
            }
            // The script is registered before the first load, which only happens at the end of
            // openTab, so it is present for the first page too.
            ReflectionBridge.cast(ScriptHandlerBoundaryInterface.class,
                    WebViewProviderHolder.webViewFactory.createWebView(wv)
                            .addDocumentStartJavaScript(webRtcGuard, origins.toArray(new String[0])));
            Log.i("HyperTest", "WebRTC-Schutz: Dokument-Start-Skript aktiv");
        } else {
            // Without document-start support nothing is injected here; only the warning is logged.
            Log.w("HyperTest", "WebRTC-Schutz: Dokument-Start-Skript NICHT verfügbar, nur Rückfallebene");
        }

        wv.setDownloadListener(new BlockedDownloadListener(this));

        // Both clients get the tab itself, so their callbacks update that tab's fields and not
        // whichever tab is current.
        wv.setWebViewClient(new BrowserWebViewClient(this, tab));
        wv.setWebChromeClient(new BrowserChromeClient(this, tab));

        // The order matters: the tab is added, then shown, then loaded, so updateToolbar inside
        // loadUrl sees it as currentTab and counts it.
        tabs.add(tab);
        showTab(tab);
        loadUrl(tab, initialUrl);
    }

    public final void showTab(TabState tab) {
        currentTab = tab;
        // The previous tab's WebView is only detached; it stays in tabs with its page and history
        // intact.
        webContainer.removeAllViews();
        webContainer.addView(tab.webView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        updateToolbar();
    }

    // ---------------------------------------------------------------------
    //  Proxy + Tor
    // ---------------------------------------------------------------------

    /**
     * Legt den Proxy für alle WebViews der App fest.
     *
     *  • IP-Schutz an: lokaler Tor-Port, solange Tor nicht bereit ist Port 9
     *  • IP-Schutz aus: Proxy wird entfernt
     */
    public final void applyProxy(Runnable onReady) {
        // Its prefs field caches the ProxyControllerBoundaryInterface, which the Tor-off branch
        // fetches lazily on first use.
        WebViewCompatFactory proxyController = ReflectionBridge.proxyController;
        if (!proxyOverrideSupported) {
            if (onReady != null) {
                onReady.run();
            }
            return;
        }

        // With Tor disabled the override is cleared, and onReady is wrapped in the BackgroundTask
        // that is handed to the controller as its callback.
        if (!settingsStore.isTorEnabled()) {
            WebViewCompatFactory.requireProxyOverride();
            ProxyCallback executor = new ProxyCallback();
            BackgroundTask callback = new BackgroundTask(this, onReady);
            if (!FeatureGate.PROXY_OVERRIDE.isAvailable()) {
                throw FeatureGate.unsupported();
            }
            ProxyControllerBoundaryInterface controller = (ProxyControllerBoundaryInterface) proxyController.prefs;
            if (controller == null) {
                controller = WebViewProviderHolder.webViewFactory.getProxyController();
                proxyController.prefs = controller;
            }
            controller.clearProxyOverride(callback, executor);
            return;
        }

        String proxy;
        // Until Tor reports ready, the fixed port-9 address is used. It never equals the tunnel
        // address, so loadUrl's readiness check keeps failing until the real address has been
        // applied.
        if (torManager.isReady()) {
            proxy = "http://127.0.0.1:" + torManager.httpTunnelPort;
        } else {
            proxy = "http://127.0.0.1:9";
        }

        // Nur bei geänderter Adresse neu setzen
        if (!proxy.equals(currentProxy)) {
            // Auch Loopback-Adressen über den Proxy leiten
            List<String> bypass = new ArrayList<>();
            List<ProxyRule> rules = new ArrayList<>();
            rules.add(new ProxyRule(proxy));
            // This is the only bypass rule, so no host is exempt from the proxy.
            bypass.add("<-loopback>");

            ProxyConfig config = new ProxyConfig(rules, bypass);
            WebViewCompatFactory.requireProxyOverride();
            // Completion goes to UiUpdate, which receives the new address and onReady; onReady is
            // not run here on this path.
            proxyController.setProxyOverride(
                    config,
                    new ProxyCallback(),
                    new UiUpdate(this, proxy, onReady));
        } else if (onReady != null) {
            onReady.run();
        }
    }

    public static void showErrorPage(TabState tab, String url, String reason) {
        // Both the URL and the reason are HTML-encoded before being placed in the page, so neither
        // can add markup. A null URL becomes an empty line.
        String safeUrl = TextUtils.htmlEncode(url == null ? "" : url);
        String html = "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>"
            + "<body style='margin:0;min-height:100vh;display:grid;place-items:center;background:#0b0d12;"
            + "color:#e8ebf1;font-family:sans-serif;padding:24px;box-sizing:border-box'>"
            + "<div style='max-width:520px;background:#15181e;border:1px solid #2a303c;border-radius:16px;padding:24px'>"
            + "<div style='width:44px;height:44px;border-radius:50%;display:grid;place-items:center;"
            + "background:rgba(124,92,255,.2);color:#7c5cff;font-weight:800;font-size:22px'>!</div>"
            + "<h2 style='margin:14px 0 8px'>Seite nicht erreichbar</h2>"
            + "<p style='color:#8a93a6;line-height:1.5'>" + TextUtils.htmlEncode(reason) + "</p>"
            + "<p style='font-family:monospace;font-size:12px;word-break:break-all'>" + safeUrl + "</p>"
            + "</div></body>";
        // A null base URL gives the page an about:blank origin, while passing url as the history
        // URL records the unreachable address in the tab's history.
        tab.webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", url);
    }

    // ---------------------------------------------------------------------
    //  Navigation / address bar
    // ---------------------------------------------------------------------

    public final void loadUrl(TabState tab, String url) {
        // A null tab is ignored, but url itself must not be null, since startsWith is called on
        // it.
        if (tab == null) return;
        // Bundled assets skip the HTTPS upgrade, the Tor gate and updateToolbar entirely.
        if (url.startsWith("file:///android_asset/")) {
            if (url.equals("file:///android_asset/newtab.html")) {
                url += "?e=" + Uri.encode(((SharedPreferences) settingsStore.prefs).getString("engine", "duckduckgo"))
                    + "&n=" + Uri.encode(settingsStore.newTabInfo());
            }
            tab.pendingUrl = null;
            tab.webView.loadUrl(url);
            return;
        }
        String target = upgradeToHttps(url);

        if (!settingsStore.isTorEnabled()) {
            tab.pendingUrl = null;
            tab.webView.loadUrl(target);
        } else {
            // Solange Tor nicht bereit ist, die Ladeseite zeigen und das Ziel merken
            boolean ready = torManager.isReady()
                && currentProxy.equals("http://127.0.0.1:" + torManager.httpTunnelPort);
            if (!ready) {
                if (!proxyOverrideSupported) {
                    showErrorPage(tab, target,
                        "Dein Android-WebView unterstützt keinen Proxy. Ohne den kann Hyper deine IP "
                        + "nicht verbergen – bitte „Android System WebView“ im Play Store aktualisieren.");
                    return;
                }
                // The real target is kept in both pendingUrl and url, so the toolbar and tab
                // list show it while tor.html is displayed.
                tab.pendingUrl = target;
                tab.url = target;
                tab.webView.loadUrl("file:///android_asset/tor.html");
                // start is called on every held load, not just the first.
                torManager.start();
            } else {
                tab.pendingUrl = null;
                tab.webView.loadUrl(target);
            }
        }
        updateToolbar();
    }

    public final String upgradeToHttps(String url) {
        if (!((SharedPreferences) settingsStore.prefs).getBoolean("httpsOnly", true) || !url.startsWith("http://")) return url;
        String host = Uri.parse(url).getHost();
        if (host == null) return url;
        // Onion-Adressen und lokale Adressen bleiben unverändert
        if (host.endsWith(".onion") || host.equals("localhost")
            || host.startsWith("127.") || host.startsWith("192.168.")) return url;
        return "https://" + url.substring("http://".length());
    }

    // ---------------------------------------------------------------------
    //  UI updates
    // ---------------------------------------------------------------------

    public final void updateToolbar() {
        if (currentTab == null) return;
        // Example: with 120 open tabs the badge reads "99".
        tabCountView.setText(String.valueOf(Math.min(tabs.size(), 99)));

        boolean proxy = settingsStore.isTorEnabled();
        torBadge.setVisibility(proxy ? View.VISIBLE : View.GONE);
        // The shield shows the tab's blocked count, the same number that showProtectionInfo
        // reports as blocked trackers.
        shieldBadge.setText(String.valueOf(currentTab.blockedCount));
        shieldBadge.setBackgroundResource(proxy ? R.drawable.bg_shield_tor : R.drawable.bg_shield);

        // A held Tor load shows its real target here, not tor.html.
        String target = currentTab.pendingUrl != null ? currentTab.pendingUrl : currentTab.url;
        // A page counts as secure if it uses https, or uses http with a .onion host; an empty
        // target gets the search icon and its own filter.
        boolean secure = target.startsWith("https://");
        if (!secure && target.startsWith("http://")) {
            String h = Uri.parse(target).getHost();
            secure = h != null && h.endsWith(".onion");
        }
        lockIcon.setImageResource(target.isEmpty() ? R.drawable.ic_search : R.drawable.ic_lock);
        lockIcon.setColorFilter(target.isEmpty() ? 0xFF5C6378 : secure ? 0xFF34D399 : 0xFFFBBF24);

        // The text is only replaced while the field is unfocused, so updates never overwrite what
        // the user is typing.
        if (!addressBar.hasFocus()) addressBar.setText(toDisplayUrl(target));

        // Back and forward stay clickable; they are only dimmed to 0.35 when the WebView has no
        // history in that direction.
        findViewById(R.id.btnBack).setAlpha(currentTab.webView.canGoBack() ? 1f : 0.35f);
        findViewById(R.id.btnForward).setAlpha(currentTab.webView.canGoForward() ? 1f : 0.35f);
    }

    /** Zeigt den Tor-Verbindungsstatus in der Statusleiste an */
    public final void updateTorStatus(String stage, int percent, String message) {
        // The bar is hidden when Tor is off or the stage is "off", whatever the percent or
        // message.
        boolean relevant = settingsStore.isTorEnabled() && !"off".equals(stage);
        if (!relevant) {
            torBar.setVisibility(View.GONE);
            return;
        }
        torProgressBar.setProgress(percent);
        torPercent.setText(percent + " %");
        boolean error = "error".equals(stage);
        torRetry.setVisibility(error ? View.VISIBLE : View.GONE);
        torProgressBar.setVisibility(error ? View.GONE : View.VISIBLE);
        torPercent.setVisibility(error ? View.GONE : View.VISIBLE);
        torBar.setBackgroundColor(error ? 0x3AF87171 : 0x3A7D4698);
        if ("ready".equals(stage)) {
            torText.setText("Mit Tor verbunden – deine IP-Adresse ist verborgen.");
            // The first "ready" shows the bar and posts the command with selector 1 after 3000 ms;
            // later "ready" calls hide the bar until another stage resets torReadyShown.
            if (!torReadyShown) {
                torReadyShown = true;
                torBar.setVisibility(View.VISIBLE);
                torBar.postDelayed(new ActivityCommand(this, (byte) 1), 3000);
            } else {
                torBar.setVisibility(View.GONE);
            }
        } else {
            // Any stage other than "ready" resets the flag, so the next successful connection
            // shows the connected message again.
            torReadyShown = false;
            torText.setText(error
                ? "Keine Verbindung zu Tor. Zum Schutz bleibt das Internet gesperrt."
                : message);
            torBar.setVisibility(View.VISIBLE);
        }
    }

    /** Kurzform der URL für die Adresszeile */
    public static String toDisplayUrl(String url) {
        if (url.isEmpty()) return "";
        String s = url.replaceFirst("^https://", "").replaceFirst("^www\\.", "");
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    public final int dpToPx(int dp) {
        // Example: 14 dp at density 2.75 is 38.5, which rounds to 39 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // ---------------------------------------------------------------------
    //  Dialogs
    // ---------------------------------------------------------------------

    public final void showTabsDialog() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(14);
        box.setPadding(pad, pad, pad, pad);
        scroll.addView(box);

        // The dialog is created before the rows so each row's listener can hold it.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.HyperDialog)
            .setTitle(tabs.size() + " Tabs")
            .setView(scroll)
            .setPositiveButton("Neuer Tab", new DialogClickListener(this, (byte) 0))
            .setNegativeButton("Schließen", null)
            .create();

        // Rows are built from a copy of tabs.
        for (TabState t : new ArrayList<>(tabs)) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(t == currentTab ? R.drawable.bg_card_active : R.drawable.bg_card);
            row.setPadding(dpToPx(14), dpToPx(12), dpToPx(6), dpToPx(12));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dpToPx(8);

            TextView text = new TextView(this);
            // Like the toolbar, a held Tor load is listed under its real target.
            String target = t.pendingUrl != null ? t.pendingUrl : t.url;
            String display = toDisplayUrl(target);
            text.setText(t.title + (display.isEmpty() ? "" : "\n" + display));
            text.setTextColor(0xFFECEFF6);
            text.setTextSize(14);
            text.setMaxLines(2);
            text.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(text, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            ImageView close = new ImageView(this);
            close.setImageResource(R.drawable.ic_close);
            close.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            // The close icon and the row use the same listener class with selectors 0 and 1.
            close.setOnClickListener(new TabCloseListener(this, t, dialog, (byte) 0));
            row.addView(close, new LinearLayout.LayoutParams(dpToPx(44), dpToPx(44)));

            row.setOnClickListener(new TabCloseListener(this, t, dialog, (byte) 1));
            box.addView(row, lp);
        }
        dialog.show();
    }

    /**
     * The checked state comes from the caller and is not read from preferences; key is only handed
     * to TorToggleListener.
     */
    public final void addSwitch(LinearLayout parent, String title, String note, String key, boolean checked) {
        Switch sw = new Switch(this);
        sw.setText(note == null ? title : title + "\n" + note);
        sw.setTextColor(0xFFECEFF6);
        sw.setTextSize(15);
        sw.setChecked(checked);
        int pad = dpToPx(12);
        sw.setPadding(0, pad, 0, pad);
        sw.setOnCheckedChangeListener(new TorToggleListener(this, key));
        parent.addView(sw);
    }

    /**
     * Cookies, web storage and caches are cleared, but each tab's history is not.
     */
    public final void newIdentity() {
        CookieManager.getInstance().removeAllCookies(null);
        WebStorage.getInstance().deleteAllData();
        for (TabState t : tabs) t.webView.clearCache(true);
        Toast.makeText(this, "Neue Identität: neue Tor-Wege, Cookies gelöscht", Toast.LENGTH_SHORT).show();
        // New Tor routes are requested only when override is supported and Tor is ready; the work
        // runs on a new thread through BackgroundTask with a ProxyTask.
        if (proxyOverrideSupported && torManager.isReady()) {
            String proxy = "http://127.0.0.1:" + torManager.httpTunnelPort;
            ProxyTask task = new ProxyTask(this, proxy, (byte) 0);
            new Thread(new BackgroundTask(torManager, task, (byte) 2)).start();
        }
    }

    /**
     * currentTab must be non-null here, unlike in updateToolbar, which checks for it.
     */
    public final void showProtectionInfo() {
        String target = currentTab.pendingUrl != null ? currentTab.pendingUrl : currentTab.url;
        String host = Uri.parse(target).getHost();
        // An empty target parses to a null host, and the title then falls back to "Hyper Browser".
        if (host == null) host = "";
        String proxyStatus = settingsStore.isTorEnabled()
            ? (torManager.isReady()
                ? "🧅 Über Tor verbunden – die Seite sieht nur die IP eines Tor-Relais, nicht deine.\n"
                  + "Du → Relais → Relais → Relais → Seite"
                : "🧅 Tor verbindet sich … bis dahin ist das Internet gesperrt.")
            : "⚠️ IP sichtbar – „IP-Adresse immer verbergen“ ist ausgeschaltet.";
        String message = (host.isEmpty() ? "Hyper Browser" : host) + "\n\n"
            + currentTab.blockedCount + " Tracker & Werbung auf dieser Seite blockiert\n\n"
            + proxyStatus + "\n\n"
            + "✓ HTTPS erzwungen\n"
            + "✓ " + (settingsStore.isTorEnabled() ? "DNS läuft über Tor" : "DNS des Systems") + "\n"
            + "✓ WebRTC abgeschaltet\n"
            + "✓ Drittanbieter-Cookies blockiert";
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.HyperDialog)
            .setTitle("Hyper Schutz")
            .setMessage(message)
            .setNegativeButton("OK", null);
        // The new-identity button is offered only while Tor is enabled.
        if (settingsStore.isTorEnabled()) {
            builder.setPositiveButton("Neue Identität", new DialogClickListener(this, (byte) 1));
        }
        builder.show();
    }

    // ---------------------------------------------------------------------
    //  Back / fullscreen video
    // ---------------------------------------------------------------------

    @Override
    public final void onBackPressed() {
        // Leaving fullscreen video takes priority over page navigation.
        if (fullscreenView != null) {
            ((ViewGroup) getWindow().getDecorView()).removeView(fullscreenView);
            fullscreenView = null;
            fullscreenCallback.onCustomViewHidden();
            return;
        }
        if (currentTab != null && currentTab.webView.canGoBack()) {
            currentTab.webView.goBack();
        } else {
            // Moving the task to the back keeps the activity alive, so Back on the first page does
            // not finish it and does not trigger the wipe in onDestroy.
            moveTaskToBack(true);
        }
    }
}
