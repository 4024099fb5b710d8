/*
 * Tab list row handler: kind 0 closes the tab and reopens the refreshed list, and any other kind
 * shows that tab and dismisses the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

import io.github.evvorix.hyperbrowser.MainActivity;

import java.util.ArrayList;

public final class TabCloseListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final TabState tab;
    public final MainActivity activity;
    public final byte kind;
    public TabCloseListener(MainActivity activity, TabState tab, AlertDialog dialog, byte kind) {
        this.kind = kind; this.activity = activity; this.tab = tab; this.dialog = dialog;
    }
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: break;
            default: { activity.showTab(tab); dialog.dismiss(); return; }
        }
        ArrayList<TabState> tabs = activity.tabs;
        // The index is read before removal so the tab sliding into that slot is shown. For
        // example, closing the current tab at index 2 of 3 leaves two tabs and shows index min(2,
        // 1) = 1.
        int pos = tabs.indexOf(tab);
        tabs.remove(tab);
        tab.webView.stopLoading();
        tab.webView.destroy();
        if (tabs.isEmpty()) activity.openTab("file:///android_asset/newtab.html");
        else if (activity.currentTab == tab) activity.showTab(tabs.get(Math.max(0, Math.min(pos, tabs.size() - 1))));
        else activity.updateToolbar();
        dialog.dismiss();
        activity.showTabsDialog();
    }
}
