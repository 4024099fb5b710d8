package unnamed;

/**
 * Reports multi-process mode as available only when the base check and the MULTI_PROCESS gate both
 * pass, and then only if the provider's statics say multi-process is enabled.
 */
public final class MultiProcessFeature extends WebFeature {
    public MultiProcessFeature(String flagName, String enumName) {
        super(flagName, enumName);
    }

    @Override
    public final boolean isAvailable() {
        if (!super.isAvailable() || !FeatureGate.isSupported("MULTI_PROCESS")) {
            return false;
        }
        if (!FeatureGate.MULTI_PROCESS.isAvailable()) {
            throw FeatureGate.unsupported();
        }
        return WebViewProviderHolder.webViewFactory.getStatics().isMultiProcessEnabled();
    }
}
