package unnamed;

public final class MultiProcessFeature extends FeatureFlag {
    public MultiProcessFeature(String flagName, String enumName, byte counter) {
        super(flagName, enumName, counter);
    }

    @Override
    public final boolean isAvailable() {
        // Both the base check and the MULTI_PROCESS gate must pass before the provider is asked.
        if (!super.isAvailable() || !FeatureGate.isEnabled("MULTI_PROCESS")) {
            return false;
        }
        int unused = WebViewPackageReflector.version;
        if (!FeatureGate.sdkCheck.isAvailable()) {
            // Throws rather than returning false.
            throw FeatureGate.unsupportedOperationException();
        }
        return WebViewProviderHolder.webViewFactory.getStatics().isMultiProcessEnabled();
    }
}
