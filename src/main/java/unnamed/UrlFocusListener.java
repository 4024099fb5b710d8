package unnamed;

import android.view.View;

import io.github.evvorix.hyperbrowser.MainActivity;

public final class UrlFocusListener implements View.OnFocusChangeListener {
    public final MainActivity activity;
    public UrlFocusListener(MainActivity activity) { this.activity = activity; }
    @Override public final void onFocusChange(View v, boolean hasFocus) {
        MainActivity app = this.activity;
        // On focus the bar shows the full URL, selected so typing replaces it; leaving focus
        // restores the normal display.
        if (hasFocus) { app.addressBar.setText(app.currentTab != null ? app.currentTab.url : ""); app.addressBar.selectAll(); }
        else { app.updateToolbar(); }
    }
}
