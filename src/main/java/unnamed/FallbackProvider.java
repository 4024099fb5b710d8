/*
 * Stands in for the provider's factory when its glue is absent. It reports an empty feature list,
 * so every name-based feature check fails. Every other call throws the
 * UnsupportedOperationException built by FeatureGate.unsupported, so callers must check features
 * before using them.
 */
package unnamed;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/** Used when the WebView package has no support-library glue: it reports no features. */
public final class FallbackProvider implements WebViewProviderFactory {
    @Override public final String[] getFeatureNames() { return new String[0]; }

    @Override public final WebViewProviderBoundaryInterface createWebView(WebView webView) { throw FeatureGate.unsupported(); }

    @Override public final ProxyControllerBoundaryInterface getProxyController() { throw FeatureGate.unsupported(); }

    @Override public final StaticsBoundaryInterface getStatics() { throw FeatureGate.unsupported(); }

    @Override public final WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() { throw FeatureGate.unsupported(); }
}
