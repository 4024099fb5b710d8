/*
 * On gaining focus the address bar shows the current tab's url, or is empty with no tab, and
 * selects it all for replacement; on losing focus updateToolbar takes over the bar.
 */
package unnamed;

import android.view.View;

import io.github.evvorix.hyperbrowser.MainActivity;

public final class UrlFocusListener implements View.OnFocusChangeListener {
    public final MainActivity activity;
    public UrlFocusListener(MainActivity activity) { this.activity = activity; }
    @Override public final void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) { activity.addressBar.setText(activity.currentTab != null ? activity.currentTab.url : ""); activity.addressBar.selectAll(); }
        else { activity.updateToolbar(); }
    }
}
