/*
 * Robolectric shadow that answers WebView's class-loader query with the test class loader, so the
 * support-library glue classes are found on the test classpath.
 */
package io.github.evvorix.hyperbrowser;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The host's part: the WebView package's class loader, where the glue stand-in of stubs/ is found. */
@Implements(WebView.class)
public class WebViewGlueShadow extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return WebViewGlueShadow.class.getClassLoader();
    }
}
