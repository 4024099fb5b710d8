/*
 * One object whose prefs field serves whichever role the caller uses. Settings reads cast it to
 * SharedPreferences. The factory methods cast it to the provider's factory interface and wrap each
 * returned handler through ReflectionBridge.cast. setProxyOverride fills it on first use with the
 * provider's proxy controller. Calling a role that the held object does not fit fails with
 * ClassCastException.
 */
package unnamed;

import android.content.SharedPreferences;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.Executor;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/**
 * One class in four roles, each over the object in prefs: the settings store (SharedPreferences),
 * the adapter over the provider's factory (WebViewProviderFactoryBoundaryInterface), the holder
 * of the provider's converter, and the proxy controller (the cached
 * ProxyControllerBoundaryInterface, null until first used).
 */
public final class WebViewCompatFactory implements WebViewProviderFactory {
    /** Rows of {key, display name, search URL prefix}; the first is the default engine. */
    public static final String[][] engines = {
        {"duckduckgo", "DuckDuckGo", "https://duckduckgo.com/?q="},
        {"startpage", "Startpage", "https://www.startpage.com/do/search?query="},
        {"brave", "Brave Search", "https://search.brave.com/search?q="},
    };

    /**
     * Null only for an instance made without arguments, until setProxyOverride runs.
     */
    public Object prefs;

    public WebViewCompatFactory() { }

    public WebViewCompatFactory(Object prefs) { this.prefs = prefs; }

    // ---- settings store ----

    /** IP protection is on while the key is unset. */
    public final boolean isTorEnabled() {
        return ((SharedPreferences) prefs).getBoolean("torEverywhere", true);
    }

    /** The chosen engine's row; an unknown key falls back to the first row. */
    public final String[] engine() {
        // An unset key picks the first row. For example, "brave" returns the third row, while an
        // unknown "bing" falls through the loop to the DuckDuckGo row.
        String key = ((SharedPreferences) prefs).getString("engine", engines[0][0]);
        for (String[] row : engines) {
            if (row[0].equals(key)) return row;
        }
        return engines[0];
    }

    public final String getSearchEngineName() { return engine()[1]; }

    /** What the start page needs to search: the chosen engine's search URL prefix. */
    public final String newTabInfo() { return engine()[2]; }

    // ---- adapter over the provider's factory ----

    @Override public final WebViewProviderBoundaryInterface createWebView(WebView webView) {
        // The provider returns a handler, and cast wraps it so that its methods can be called
        // directly.
        return ReflectionBridge.cast(WebViewProviderBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) prefs).createWebView(webView));
    }

    @Override public final String[] getFeatureNames() {
        return ((WebViewProviderFactoryBoundaryInterface) prefs).getSupportedFeatures();
    }

    @Override public final ProxyControllerBoundaryInterface getProxyController() {
        return ReflectionBridge.cast(ProxyControllerBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) prefs).getProxyController());
    }

    @Override public final StaticsBoundaryInterface getStatics() {
        return ReflectionBridge.cast(StaticsBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) prefs).getStatics());
    }

    @Override public final WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        return ReflectionBridge.cast(WebkitToCompatConverterBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) prefs).getWebkitToCompatConverter());
    }

    // ---- proxy controller ----

    public static void requireProxyOverride() {
        // Throws instead of returning false, so a caller fails before setProxyOverride is reached.
        if (!FeatureGate.isSupported("PROXY_OVERRIDE")) {
            throw new UnsupportedOperationException("Proxy override not supported");
        }
    }

    /**
     * Hands the rules to the provider; it runs listener on executor once they are in effect.
     * Callers check requireProxyOverride() first.
     */
    public final void setProxyOverride(ProxyConfig config, Executor executor, Runnable listener) {
        // The no-argument instance fetches the provider's controller on first use and keeps it, so
        // later calls reuse it.
        if (prefs == null) {
            prefs = WebViewProviderHolder.webViewFactory.getProxyController();
        }
        List<ProxyRule> rules = config.rules;
        String[][] rows = new String[rules.size()][];
        // Each rule becomes a two-element row {schemeFilter, url}; two rules give {"*", first url}
        // and {"*", second url}. The provider call then takes the listener before the executor.
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new String[] {rules.get(i).schemeFilter, rules.get(i).url};
        }
        ((ProxyControllerBoundaryInterface) prefs).setProxyOverride(
                rows, config.bypassRules.toArray(new String[0]), listener, executor);
    }
}
