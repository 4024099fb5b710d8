/*
 * Logs the result of an injected page script together with the URL of the page it ran on.
 */
package unnamed;

import android.util.Log;
import android.webkit.ValueCallback;

public final class ScriptResultCallback implements ValueCallback<String> {
    public final String url;

    public ScriptResultCallback(String url) {
        this.url = url;
    }

    @Override
    public final void onReceiveValue(String result) {
        Log.i("HyperTest", "WebRTC nach Laden von " + this.url + ": " + result);
    }
}
