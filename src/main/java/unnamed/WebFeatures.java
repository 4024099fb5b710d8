/*
 * Caches the provider's reported feature names in a set on first use.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;

public abstract class WebFeatures {
    public static final HashSet supportedFeatures = new HashSet(Arrays.asList(WebViewProviderHolder.webViewFactory.getFeatureNames()));
}
