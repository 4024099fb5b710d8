/*
 * Refuses every WebView download: nothing is fetched, and a long toast on the activity tells the
 * user that downloads are switched off because they would bypass Tor.
 */
package unnamed;

import android.webkit.DownloadListener;
import android.widget.Toast;

import io.github.evvorix.hyperbrowser.MainActivity;

public final class BlockedDownloadListener implements DownloadListener {
    public final MainActivity activity;
    public BlockedDownloadListener(MainActivity activity) { this.activity = activity; }
    @Override public final void onDownloadStart(String url, String ua, String cd, String mime, long len) {
        Toast.makeText(this.activity, "Downloads sind abgeschaltet – sie würden an Tor vorbei laufen.", Toast.LENGTH_LONG).show();
    }
}
