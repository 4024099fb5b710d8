/*
 * Handles a pick in the search engine dialog. The chosen row's first column is saved as the
 * "engine" preference, and then the settings label is redrawn with the name the settings store now
 * reports.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import io.github.evvorix.hyperbrowser.MainActivity;

public final class EngineSelectListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final TextView titleView;

    public EngineSelectListener(MainActivity mainActivity, TextView titleView) {
        this.activity = mainActivity;
        this.titleView = titleView;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String[] row = WebViewCompatFactory.engines[which];
        SharedPreferences.Editor editor = ((SharedPreferences) activity.settingsStore.prefs).edit();
        editor.putString("engine", row[0]);
        // apply writes to disk later, but the in-memory preferences already hold the new value
        // when the label is built.
        editor.apply();
        titleView.setText("Suchmaschine: " + activity.settingsStore.getSearchEngineName() + "  \u203a");
    }
}
