/*
 * Saves a switch's state under its preference key at once. Only the "torEverywhere" key also
 * reapplies the proxy, running TorApplyTask with the new state.
 */
package unnamed;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import io.github.evvorix.hyperbrowser.MainActivity;

public final class TorToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final String prefKey;

    public TorToggleListener(MainActivity activity, String prefKey) {
        this.activity = activity;
        this.prefKey = prefKey;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SharedPreferences.Editor edit = ((SharedPreferences) activity.settingsStore.prefs).edit();
        edit.putBoolean(prefKey, isChecked);
        edit.apply();
        if (prefKey.equals("torEverywhere")) {
            // Appending "?" makes currentProxy differ from the value it held before applyProxy is
            // called.
            activity.currentProxy += "?";
            activity.applyProxy(new TorApplyTask(activity, isChecked));
        }
    }
}
