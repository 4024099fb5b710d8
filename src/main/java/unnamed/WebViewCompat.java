/*
 * Builds, on first use, a factory wrapping the provider's webkit-to-compat converter.
 */
package unnamed;

public abstract class WebViewCompat {
    public static final WebViewCompatFactory compatConverter = new WebViewCompatFactory(WebViewProviderHolder.webViewFactory.getWebkitToCompatConverter());
}
