/*
 * Stand-in for the system WebView's support-library glue (a host program). It reports the
 * features the browser asks for and keeps what it is told, so a run can read it back: the proxy
 * override in effect, each WebView's document-start scripts, and each WebSettings' darkening flag
 * and X-Requested-With allow list. It renders nothing and routes no traffic.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import org.chromium.support_lib_boundary.util.Features;

public final class SupportLibReflectionUtil {
    /**
     * The stub reports only these five features as a fixed list, whereas the real glue reports
     * every feature its WebView build supports, which is a much longer list.
     */
    private static final String[] FEATURES = {Features.PROXY_OVERRIDE, Features.DOCUMENT_START_SCRIPT,
            Features.ALGORITHMIC_DARKENING, Features.REQUESTED_WITH_HEADER_ALLOW_LIST, Features.MULTI_PROCESS_QUERY};
    public static volatile boolean multiProcessEnabled;

    /** The proxy rules ({scheme filter, proxy URL} rows) and bypass list in effect; null when cleared. */
    public static volatile String[][] proxyRules;
    public static volatile String[] proxyBypass;
    /** Each WebView's document-start scripts, script → origins. */
    public static final Map<WebView, Map<String, String[]>> documentStartScripts = new WeakHashMap<>();
    public static final Map<WebSettings, Boolean> algorithmicDarkening = new WeakHashMap<>();
    public static final Map<WebSettings, Set<String>> requestedWithAllowList = new WeakHashMap<>();

    private SupportLibReflectionUtil() { }

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures": return FEATURES.clone();
                case "createWebView": return webView((WebView) args[0]);
                case "getWebkitToCompatConverter": return converter();
                case "getProxyController": return proxyController();
                case "getStatics": return statics();
                // Any other factory call throws here, while the real glue implements the whole
                // factory interface. A caller that asks for more than these four objects fails in
                // this stub.
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler webView(WebView view) {
        return (proxy, method, args) -> {
            if (!method.getName().equals("addDocumentStartJavaScript")) throw new UnsupportedOperationException(method.getName());
            String script = (String) args[0];
            synchronized (documentStartScripts) {
                documentStartScripts.computeIfAbsent(view, v -> new LinkedHashMap<>()).put(script, (String[]) args[1]);
            }
            // No script handler: the browser never removes its script.
            return null;
        };
    }

    private static InvocationHandler converter() {
        return (proxy, method, args) -> {
            if (!method.getName().equals("convertSettings")) throw new UnsupportedOperationException(method.getName());
            WebSettings settings = (WebSettings) args[0];
            return (InvocationHandler) (p, m, a) -> {
                switch (m.getName()) {
                    case "setAlgorithmicDarkeningAllowed": algorithmicDarkening.put(settings, (Boolean) a[0]); return null;
                    case "setRequestedWithHeaderOriginAllowList": requestedWithAllowList.put(settings, (Set<String>) a[0]); return null;
                    default: throw new UnsupportedOperationException(m.getName());
                }
            };
        };
    }

    private static InvocationHandler proxyController() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "setProxyOverride":
                    proxyRules = (String[][]) args[0];
                    proxyBypass = (String[]) args[1];
                    ((Executor) args[3]).execute((Runnable) args[2]);
                    return null;
                case "clearProxyOverride":
                    proxyRules = null;
                    proxyBypass = null;
                    ((Executor) args[1]).execute((Runnable) args[0]);
                    return null;
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler statics() {
        return (proxy, method, args) -> {
            if (!method.getName().equals("isMultiProcessEnabled")) throw new UnsupportedOperationException(method.getName());
            return multiProcessEnabled;
        };
    }
}
