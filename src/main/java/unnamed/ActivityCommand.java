/*
 * Runs one of three startup or refresh steps on the main activity, picked by the action byte given
 * at construction. Action 0 loads every tab's queued address and refreshes the toolbar, action 1
 * hides the Tor bar, and any other value starts Tor when enabled and opens the first tab.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import io.github.evvorix.hyperbrowser.MainActivity;

public final class ActivityCommand implements Runnable {
    public final MainActivity activity;
    public final byte action;

    public ActivityCommand(final MainActivity activity, final byte action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Any action other than 0 or 1, including negative bytes, falls to the launch branch.
        switch (action) {
            case 0:
                for (int i = 0, l = activity.tabs.size(); i < l; ++i) {
                    final TabState state = activity.tabs.get(i);
                    final String pendingUrl = state.pendingUrl;
                    // Clearing the address before loading means each pending address is loaded only
                    // once.
                    if (pendingUrl != null) {
                        state.pendingUrl = null;
                        state.webView.loadUrl(pendingUrl);
                    }
                }
                activity.updateToolbar();
                break;
            case 1:
                activity.torBar.setVisibility(View.GONE);
                break;
            default:
                // Tor is started before the first tab is opened.
                if (activity.settingsStore.isTorEnabled()) {
                    activity.torManager.start();
                }
                final Intent intent = activity.getIntent();
                // The bundled new-tab page is the fallback address.
                String url = "file:///android_asset/newtab.html";
                if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                    // Launched with a VIEW intent carrying a URL — open that URL instead of the new tab page
                    url = intent.getDataString();
                }
                activity.openTab(url);
                break;
        }
    }
}
