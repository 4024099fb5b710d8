/*
 * Turns off Safe Browsing for the given WebView settings.
 */
package unnamed;

import android.webkit.WebSettings;

public abstract class WebSettingsHelper {
    public static void disableSafeBrowsing(WebSettings settings) {
        settings.setSafeBrowsingEnabled(false);
    }
}
