/*
 * Reads the status extra of each broadcast: OFF becomes an error status unless the manager is
 * still in its initial off state, and ON starts the monitor, which ignores repeat starts. Other
 * values change nothing.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Reagiert auf das Status-Broadcast von TorService (ON / OFF). */
public final class TorStatusReceiver extends BroadcastReceiver {
    public final TorManager manager;
    public TorStatusReceiver(TorManager manager) { this.manager = manager; }
    @Override public final void onReceive(Context ctx, Intent i) {
        String status = i.getStringExtra("org.torproject.android.intent.extra.STATUS");
        if ("OFF".equals(status) && !TorManager.STATUS_OFF.equals(this.manager.status)) this.manager.setStatus("error", 0, "Tor wurde beendet.");
        if ("ON".equals(status)) this.manager.startMonitor();
    }
}
