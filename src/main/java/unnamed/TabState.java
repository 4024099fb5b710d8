/*
 * Plain mutable holder for one tab's WebView and page details, read and written by the WebView
 * client.
 */
package unnamed;

import android.webkit.WebView;

public final class TabState {
    public String url;
    public WebView webView;
    public int blockedCount;
    public String pendingUrl;
    public String title;
}
