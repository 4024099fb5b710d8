package unnamed;

import android.util.Log;
import android.webkit.ValueCallback;

/**
 * Logs the page's WebRTC check result together with the page URL.
 */
public final class ScriptResultCallback implements ValueCallback {
    public final String url;

    public ScriptResultCallback(String str) {
        this.url = str;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        Log.i("HyperTest", "WebRTC nach Laden von " + this.url + ": " + ((String) obj));
    }
}
