package unnamed;

import io.github.evvorix.hyperbrowser.MainActivity;

import java.util.ArrayList;

public final class TorApplyTask implements Runnable {
    public final MainActivity activity;
    public final boolean enabled;

    public TorApplyTask(MainActivity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        if (enabled) {
            // Tor is started before the tabs are handled.
            activity.torManager.start();
        }
        ArrayList<TabState> tabs = activity.tabs;
        final int size = tabs.size();
        for (int i = 0; i < size; i++) {
            final TabState tabState = tabs.get(i);
            final String pendingUrl = tabState.pendingUrl;
            // A pending address is loaded only when Tor is turned off. It is cleared before loading,
            // so it is loaded at most once.
            if (pendingUrl != null && !enabled) {
                tabState.pendingUrl = null;
                tabState.webView.loadUrl(pendingUrl);
            }
        }
        TorManager torManager = activity.torManager;
        // An empty message is passed along with the current status and percent.
        activity.updateTorStatus(torManager.status, torManager.percent, "");
        activity.updateToolbar();
    }
}
