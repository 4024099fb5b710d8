/*
 * Stores the service from the local binder in the manager and schedules a monitor start 8 seconds
 * later on the manager's main-thread handler. On disconnect the reference is cleared, which makes
 * a running TorWorker stop at its next poll, and an error status is posted.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.torproject.jni.TorService;

/** Verbindet sich mit dem lokalen TorService und startet wenig später die Bootstrap-Überwachung. */
public final class TorServiceConnection implements ServiceConnection {
    public final TorManager manager;
    public TorServiceConnection(TorManager manager) { this.manager = manager; }
    @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.manager.torService = ((TorService.LocalBinder) binder).getService();
        this.manager.handler.postDelayed(new TorWorker(this.manager, (byte) 1), 8000);
    }
    @Override public final void onServiceDisconnected(ComponentName name) {
        this.manager.torService = null;
        this.manager.setStatus("error", 0, "Tor wurde beendet.");
    }
}
