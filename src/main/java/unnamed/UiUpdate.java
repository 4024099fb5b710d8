package unnamed;

import io.github.evvorix.hyperbrowser.MainActivity;

/** Setzt die aktuelle Proxy-Adresse der Activity und führt danach den Callback im UI-Thread aus. */
public final class UiUpdate implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final Runnable callback;
    public UiUpdate(MainActivity activity, String url, Runnable callback) {
        this.activity = activity;
        this.url = url;
        this.callback = callback;
    }
    @Override public final void run() {
        // The proxy address is stored first, so the callback, run afterwards on the UI thread,
        // sees the new value.
        this.activity.currentProxy = this.url;
        if (this.callback != null) this.activity.runOnUiThread(this.callback);
    }
}
