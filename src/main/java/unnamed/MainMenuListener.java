/*
 * Dispatches popup menu clicks by item id, matching the ids NavigationClickListener adds: 1 new
 * tab, 2 new identity, 3 reload, 4 settings, 5 about. Settings is a dialog built on each click
 * from preference switches and a search engine row, and about shows the app version and blocklist
 * size. Every id, known or not, is reported as handled.
 */
package unnamed;

import android.content.SharedPreferences;
import android.view.MenuItem;
import android.widget.PopupMenu;

import io.github.evvorix.hyperbrowser.MainActivity;
import io.github.evvorix.hyperbrowser.R;

public final class MainMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;
    public MainMenuListener(MainActivity activity) { this.activity = activity; }
    @Override public final boolean onMenuItemClick(MenuItem it) {
        int id = it.getItemId();
        MainActivity a = this.activity;
        if (id == 1) { a.openTab("file:///android_asset/newtab.html"); return true; }
        if (id == 2) { a.newIdentity(); return true; }
        if (id == 3) {
            // With no current tab, reload does nothing.
            TabState ct = a.currentTab;
            // Reload loads the pending address through loadUrl when one is waiting, otherwise
            // the WebView reloads its page.
            if (ct != null) { if (ct.pendingUrl != null) a.loadUrl(ct, ct.pendingUrl); else ct.webView.reload(); }
            return true;
        }
        if (id == 4) {
            android.widget.LinearLayout box = new android.widget.LinearLayout(a);
            box.setOrientation(android.widget.LinearLayout.VERTICAL);
            box.setPadding(a.dpToPx(20), a.dpToPx(8), a.dpToPx(20), a.dpToPx(8));
            // Each switch gets a label, an optional hint, its preference key and the current
            // value. Only the Tor switch reads through isTorEnabled; the rest read prefs directly,
            // defaulting to on except safest mode, which defaults to off.
            a.addSwitch(box, "IP-Adresse immer verbergen", "Alles läuft über Tor. Etwas langsamer, manche Seiten zeigen Captchas.", "torEverywhere", a.settingsStore.isTorEnabled());
            // getBoolean returns the default given here whenever the key was never stored, so a
            // fresh install starts with these values.
            a.addSwitch(box, "Tracker & Werbung blockieren", null, "blockTrackers", ((SharedPreferences) a.settingsStore.prefs).getBoolean("blockTrackers", true));
            a.addSwitch(box, "Nur HTTPS", "Unsichere Verbindungen werden umgeleitet.", "httpsOnly", ((SharedPreferences) a.settingsStore.prefs).getBoolean("httpsOnly", true));
            a.addSwitch(box, "Sicherster Modus", "JavaScript aus – stärkster Schutz, manche Seiten funktionieren nicht (gilt für neue Tabs).", "safest", ((SharedPreferences) a.settingsStore.prefs).getBoolean("safest", false));
            a.addSwitch(box, "Daten beim Schließen löschen", "Cookies, Logins und Verlauf.", "clearOnExit", ((SharedPreferences) a.settingsStore.prefs).getBoolean("clearOnExit", true));
            android.widget.TextView sePick = new android.widget.TextView(a);
            // The row label shows the current engine name; SearchEngineClickListener receives the
            // activity and this TextView.
            sePick.setText("Suchmaschine: " + a.settingsStore.getSearchEngineName() + "  ›");
            sePick.setTextColor(0xFFECEFF6); sePick.setTextSize(15);
            sePick.setPadding(0, a.dpToPx(14), 0, a.dpToPx(14));
            sePick.setOnClickListener(new SearchEngineClickListener(a, sePick));
            box.addView(sePick);
            // The ScrollView lets the list scroll when it is taller than the dialog.
            android.widget.ScrollView sv = new android.widget.ScrollView(a); sv.addView(box);
            // A null button listener means the button just dismisses the dialog.
            new android.app.AlertDialog.Builder(a, R.style.HyperDialog)
                .setTitle("Einstellungen").setView(sv).setPositiveButton("Fertig", null).show();
            return true;
        }
        if (id == 5) {
            // If the package info cannot be read, a fixed version string is shown instead.
            String v; try { v = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; } catch (Exception e) { v = "1.0.0"; }
            new android.app.AlertDialog.Builder(a, R.style.HyperDialog)
                .setTitle("Hyper Browser " + v)
                .setMessage("Privat surfen mit eingebautem Tor.\n\n"
                        + "• IP-Adresse über Tor verborgen\n"
                        + "• Tracker-Blocker (" + a.trackerBlocklist.blockedHosts.size() + " Domains)\n"
                        + "• Nur HTTPS, kein WebRTC\n"
                        + "• Keine Telemetrie\n\n"
                        + "Open Source (MIT) · Tor: The Tor Project / Guardian Project")
                .setPositiveButton("OK", null).show();
            return true;
        }
        return true;
    }
}
