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
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        boolean value = z;
        MainActivity mainActivity = this.activity;
        WebViewCompatFactory webViewCompatFactory = mainActivity.settingsStore;
        String str = this.prefKey;
        SharedPreferences.Editor edit = ((SharedPreferences) webViewCompatFactory.prefs).edit();
        // Any toggle is stored under its own key.
        edit.putBoolean(str, value);
        edit.apply();
        // Only the torEverywhere switch changes the proxy.
        if (str.equals("torEverywhere")) {
            // Appending a character makes currentProxy differ from its previous value. A null
            // value becomes "null?".
            mainActivity.currentProxy += "?";
            mainActivity.applyProxy(new TorApplyTask(mainActivity, value));
        }
    }
}
