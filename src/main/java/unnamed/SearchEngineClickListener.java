/*
 * Opens the search engine picker. The display names from the second column of the first three
 * engine rows become the dialog's items, and a pick is passed to EngineSelectListener with the
 * same label view.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import io.github.evvorix.hyperbrowser.MainActivity;
import io.github.evvorix.hyperbrowser.R;

public final class SearchEngineClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final TextView titleView;

    public SearchEngineClickListener(MainActivity activity, TextView titleView) {
        this.activity = activity;
        this.titleView = titleView;
    }

    @Override
    public final void onClick(View view) {
        int i = 0;
        // The count is fixed at three, so engines needs at least three rows, and any further rows
        // are not offered.
        String[] names = new String[3];
        while (i < 3) {
            names[i] = WebViewCompatFactory.engines[i][1];
            i++;
        }
        MainActivity main = this.activity;
        new AlertDialog.Builder(main, R.style.HyperDialog).setTitle("Suchmaschine").setItems(names, new EngineSelectListener(main, titleView)).show();
    }
}
