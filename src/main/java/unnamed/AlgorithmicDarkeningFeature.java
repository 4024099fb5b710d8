/*
 * Decides whether algorithmic darkening can be used: the base feature check must pass, and below
 * Android Q the installed WebView package must also report a major version of at least 105. The
 * package comes from the WebView API on O and later, or through reflection on older releases. If
 * no package is found there, including when a reflection lookup fails, the feature counts as
 * unavailable.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AlgorithmicDarkeningFeature extends WebFeature {
    public final Pattern versionPattern;

    public AlgorithmicDarkeningFeature() {
        super("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
        // Anchored at the start, so only the leading digits of a version name such as "105.0.1"
        // are read, giving 105.
        this.versionPattern = Pattern.compile("\\A\\d+");
    }

    @Override
    public final boolean isAvailable() {
        boolean available = super.isAvailable();
        if (available) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk < Build.VERSION_CODES.Q) {
                PackageInfo packageInfo;
                if (sdk >= Build.VERSION_CODES.O) {
                    packageInfo = WebView.getCurrentWebViewPackage();
                } else {
                    packageInfo = null;
                    try {
                        packageInfo = WebViewPackageReflector.getCurrentPackageReflective();
                    } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    }
                }
                if (packageInfo == null) {
                    return false;
                }
                // The WebView major version must be at least 105.
                Matcher matcher = this.versionPattern.matcher(packageInfo.versionName);
                return matcher.find() && Integer.parseInt(packageInfo.versionName.substring(matcher.start(), matcher.end())) >= 105;
            }
        }
        return available;
    }
}
