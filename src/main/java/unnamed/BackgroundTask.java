/*
 * Runs one of three small jobs chosen by kind, casting owner and payload to the types that job
 * expects. Kind 0 fills a TrackerBlocklist from the blocklist.txt asset and then marks it loaded.
 * Kind 1 resets the MainActivity's proxy and, if given a callback, runs it on the UI thread. Any
 * other kind sends Tor's NEWNYM signal and then posts a ProxyTask to the TorManager's handler.
 * Failures in the blocklist and Tor jobs are swallowed, so the step after them still runs.
 */
package unnamed;

import android.content.Context;

import io.github.evvorix.hyperbrowser.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import net.freehaven.tor.control.TorControlConnection;

import org.torproject.jni.TorService;

public final class BackgroundTask implements Runnable {
    // 0: load the tracker blocklist, 1: reset the proxy, otherwise: request a new Tor identity
    public final byte kind;
    public final Object owner;
    public final Object payload;

    /**
     * Always builds a kind-1 task: owner is the activity whose proxy is reset, and payload is the
     * optional callback.
     */
    public BackgroundTask(MainActivity mainActivity, Runnable runnable) {
        this.kind = (byte) 1;
        this.owner = mainActivity;
        this.payload = runnable;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TrackerBlocklist trackerBlocklist = (TrackerBlocklist) this.payload;
                Context context = (MainActivity) this.owner;
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open("blocklist.txt")));
                    while (true) {
                        try {
                            String line = bufferedReader.readLine();
                            if (line == null) {
                                break;
                            }
                            String entry = line.trim();
                            // Blank lines and lines starting with # are skipped; every other
                            // trimmed line is added as one host.
                            if (!entry.isEmpty() && entry.charAt(0) != '#') {
                                trackerBlocklist.blockedHosts.add(entry);
                            }
                        } catch (Throwable th) {
                            try {
                                bufferedReader.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                            throw th;
                        }
                    }
                    bufferedReader.close();
                } catch (Exception unused) {
                }
                // Set even if reading failed, so lookups use whatever hosts were added. Because
                // the field is volatile, this write makes the earlier adds visible to any thread
                // that then reads loaded as true.
                trackerBlocklist.loaded = true;
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) this.owner;
                Runnable runnable = (Runnable) this.payload;
                mainActivity.currentProxy = "";
                if (runnable != null) {
                    mainActivity.runOnUiThread(runnable);
                    return;
                }
                return;
            default:
                TorManager torManager = (TorManager) this.payload;
                ProxyTask proxyTask = (ProxyTask) this.owner;
                try {
                    TorService torService = torManager.torService;
                    TorControlConnection torControlConnection = null;
                    // With no service or no control connection yet, the signal is skipped.
                    if (torService != null) {
                        torControlConnection = torService.getTorControlConnection();
                    }
                    if (torControlConnection != null) {
                        torControlConnection.signal("NEWNYM");
                    }
                } catch (Exception unused2) {
                }
                // Posted whether or not the signal succeeded.
                torManager.handler.post(proxyTask);
                return;
        }
    }

    /**
     * The arguments come in a different order from the fields: payload, owner, then kind.
     */
    public BackgroundTask(Object payload, Object owner, byte kind) {
        this.kind = kind;
        this.payload = payload;
        this.owner = owner;
    }
}
