/*
 * Base for named WebView features. Each instance adds itself to a shared set when constructed.
 * isAvailable looks for its compat name among the feature names the provider reports, and on eng
 * or userdebug builds also accepts a ":dev" variant.
 */
package unnamed;

import android.os.Build;

import java.util.HashSet;

public abstract class WebFeature {
    public final String compatName;
    public final String featureName;
    public static final HashSet allFeatures = new HashSet();

    public WebFeature(String featureName, String compatName) {
        this.featureName = featureName;
        this.compatName = compatName;
        allFeatures.add(this);
    }

    public boolean isSdkSupported() {
        // True on Android 13 (API 33) or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public boolean isAvailable() {
        HashSet set = WebFeatures.supportedFeatures;
        String str = this.compatName;
        if (set.contains(str)) {
            return true;
        }
        // Development features only count on eng and userdebug builds.
        if (!"eng".equals(Build.TYPE)) {
            if (!"userdebug".equals(Build.TYPE)) {
                return false;
            }
        }
        // For example, "FOO" also matches a reported "FOO:dev".
        if (set.contains(str.concat(":dev"))) {
            return true;
        }
        return false;
    }
}
