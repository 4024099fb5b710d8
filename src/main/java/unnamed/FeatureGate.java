/*
 * Lists the WebView features the browser uses. Each pairs a public name with the provider's
 * feature name. The class answers, by public name, whether a feature is available.
 */
package unnamed;

import org.chromium.support_lib_boundary.util.Features;

/** The WebView features the browser asks for, by public name and by the provider's name. */
public abstract class FeatureGate {
    public static final WebFeature PROXY_OVERRIDE = new WebFeature("PROXY_OVERRIDE", Features.PROXY_OVERRIDE) { };
    public static final WebFeature DOCUMENT_START_SCRIPT = new WebFeature("DOCUMENT_START_SCRIPT", Features.DOCUMENT_START_SCRIPT) { };
    public static final WebFeature REQUESTED_WITH_HEADER_ALLOW_LIST =
            new WebFeature("REQUESTED_WITH_HEADER_ALLOW_LIST", Features.REQUESTED_WITH_HEADER_ALLOW_LIST) { };
    public static final WebFeature ALGORITHMIC_DARKENING = new AlgorithmicDarkeningFeature();
    public static final WebFeature MULTI_PROCESS = new WebFeature("MULTI_PROCESS", Features.MULTI_PROCESS_QUERY) { };

    /** True when a feature of that public name is available. */
    public static boolean isSupported(String name) {
        // A name matches only when isAvailable also holds; an unknown name returns false.
        for (Object o : WebFeature.allFeatures) {
            WebFeature feature = (WebFeature) o;
            if (feature.featureName.equals(name) && feature.isAvailable()) return true;
        }
        return false;
    }

    /**
     * The exception is returned, not thrown. Callers write throw FeatureGate.unsupported(), so the
     * compiler sees that path end.
     */
    public static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("This method is not supported by the current version of the WebView");
    }
}
