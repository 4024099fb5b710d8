package unnamed;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import io.github.evvorix.hyperbrowser.MainActivity;

/** The address bar's Go: loads the typed address, or searches for the typed words. */
public final class AddressEditorActionListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;
    public AddressEditorActionListener(MainActivity activity) { this.activity = activity; }
    @Override public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the key-down of Enter counts, so one press loads once.
        boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
        if (actionId != EditorInfo.IME_ACTION_GO && !enter) return false;
        String text = v.getText().toString().trim();
        if (text.isEmpty()) return true;
        String url;
        if (text.matches("(?i)[a-z][a-z0-9+.-]*://.*")) url = text;
        else if (!text.contains(" ") && text.contains(".")) url = "https://" + text;
        else url = activity.settingsStore.newTabInfo() + Uri.encode(text);
        activity.loadUrl(activity.currentTab, url);
        // Leaving the bar shows the short address again.
        v.clearFocus();
        return true;
    }
}
