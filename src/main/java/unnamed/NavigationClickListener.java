/*
 * Toolbar button handler whose kind byte picks the action: 0 back, 1 forward, 2 new-tab page in
 * the current tab, 3 tab list, 4 main menu, 5 and 6 protection info, and anything else restarts
 * the app. Back and forward need a current tab whose WebView history allows the move.
 */
package unnamed;

import android.view.View;

import io.github.evvorix.hyperbrowser.MainActivity;

public final class NavigationClickListener implements View.OnClickListener {
    public final byte kind;
    public final MainActivity activity;
    public NavigationClickListener(MainActivity activity, byte kind) { this.kind = kind; this.activity = activity; }
    @Override public final void onClick(View v) {
        switch (kind) {
            // App beenden und nach kurzer Zeit neu starten
            default: { android.app.PendingIntent pi = android.app.PendingIntent.getActivity(activity, 1,
                new android.content.Intent(activity, MainActivity.class).addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK | android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
                android.app.PendingIntent.FLAG_CANCEL_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
                // The restart asks AlarmManager to relaunch MainActivity in a fresh task 400 ms
                // from now, then finishes all activities and kills the process. Without an
                // AlarmManager the app only closes.
                android.app.AlarmManager am = (android.app.AlarmManager) activity.getSystemService(android.content.Context.ALARM_SERVICE);
                if (am != null) am.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + 400, pi);
                activity.finishAffinity(); android.os.Process.killProcess(android.os.Process.myPid()); return; }
            case 6: { activity.showProtectionInfo(); return; }
            case 5: { activity.showProtectionInfo(); return; }
            case 4: { android.widget.PopupMenu pm = new android.widget.PopupMenu(activity, v);
                // Ids 1 to 5 must match what MainMenuListener handles; the new-identity item
                // appears only while Tor is enabled.
                pm.getMenu().add(0, 1, 0, "Neuer Tab");
                if (activity.settingsStore.isTorEnabled()) pm.getMenu().add(0, 2, 0, "Neue Identität (neue IP)");
                pm.getMenu().add(0, 3, 0, "Neu laden");
                pm.getMenu().add(0, 4, 0, "Einstellungen");
                pm.getMenu().add(0, 5, 0, "Über Hyper");
                pm.setOnMenuItemClickListener(new MainMenuListener(activity)); pm.show(); return; }
            case 3: { activity.showTabsDialog(); return; }
            case 2: { activity.loadUrl(activity.currentTab, "file:///android_asset/newtab.html"); return; }
            case 1: { if (activity.currentTab != null && activity.currentTab.webView.canGoForward()) activity.currentTab.webView.goForward(); return; }
            // Kind 0 falls through to the back step after the switch.
            case 0: break;
        }
        if (activity.currentTab != null && activity.currentTab.webView.canGoBack()) activity.currentTab.webView.goBack();
    }
}
