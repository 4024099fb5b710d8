/*
 * Runs a chain of proxy changes. Each step passes the next as the callback that runs after its
 * change is done. Web traffic is first pointed at a local port, then at the given proxy, and once
 * that is set the last step runs on the UI thread to record the proxy and reload tabs.
 */
package unnamed;

import io.github.evvorix.hyperbrowser.MainActivity;

import java.util.ArrayList;

public final class ProxyTask implements Runnable {
    public final byte mode;
    public final MainActivity activity;
    public final String url;

    public ProxyTask(MainActivity activity, String url, byte mode) {
        this.mode = mode;
        this.activity = activity;
        this.url = url;
    }

    // Steps: 0 points traffic at a local dead port, 1 applies the given proxy,
    // 2 switches to the UI thread, 3 stores the proxy and reloads web tabs.
    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                WebViewCompatFactory.requireProxyOverride();
                WebViewCompatFactory factory = ReflectionBridge.proxyController;
                ArrayList<ProxyRule> rules = new ArrayList<>();
                ArrayList<String> bypassRules = new ArrayList<>();
                rules.add(new ProxyRule("http://127.0.0.1:9"));
                // In Chromium proxy bypass syntax, "<-loopback>" removes the built-in loopback
                // bypass, so local addresses also go through the proxy rule.
                bypassRules.add("<-loopback>");
                factory.setProxyOverride(new ProxyConfig(rules, bypassRules), new ProxyCallback(), new ProxyTask(activity, url, (byte) 1));
                return;
            }
            case 1: {
                WebViewCompatFactory.requireProxyOverride();
                WebViewCompatFactory factory = ReflectionBridge.proxyController;
                ArrayList<ProxyRule> rules = new ArrayList<>();
                ArrayList<String> bypassRules = new ArrayList<>();
                rules.add(new ProxyRule(url));
                bypassRules.add("<-loopback>");
                factory.setProxyOverride(new ProxyConfig(rules, bypassRules), new ProxyCallback(), new ProxyTask(activity, url, (byte) 2));
                return;
            }
            case 2:
                activity.runOnUiThread(new ProxyTask(activity, url, (byte) 3));
                return;
            default:
                // Recorded only after both overrides have been applied, so currentProxy matches
                // the proxy in force.
                activity.currentProxy = url;
                final ArrayList<TabState> list = activity.tabs;
                final int size = list.size();
                for (int i = 0; i < size; i++) {
                    final TabState tabState = list.get(i);
                    // Only addresses starting with "http" are reloaded, which also covers "https".
                    // Other pages keep what they already show.
                    if (tabState.url.startsWith("http")) {
                        tabState.webView.reload();
                    }
                }
                return;
        }
    }
}
