/*
 * Applies one status snapshot to the manager's activity and does nothing when that activity is
 * null. A ready status installs the proxy with an ActivityCommand callback, error or starting
 * clears it with null, and other statuses keep it. The status display and toolbar are refreshed
 * afterwards.
 */
package unnamed;

import io.github.evvorix.hyperbrowser.MainActivity;

/** Meldet den Bootstrap-Fortschritt aus dem Hintergrund-Thread an den Hauptthread weiter. */
public final class StatusUpdater implements Runnable {
    public final TorManager manager;
    public final String status;
    public final int percent;
    public final String summary;
    public StatusUpdater(TorManager manager, String status, int percent, String summary) {
        this.manager = manager;
        this.status = status;
        this.percent = percent;
        this.summary = summary;
    }
    @Override public final void run() {
        MainActivity a = manager.activity;
        if (a == null) return;
        if ("ready".equals(status)) a.applyProxy(new ActivityCommand(a, (byte) 0));
        else if ("error".equals(status) || "starting".equals(status)) a.applyProxy(null);
        a.updateTorStatus(status, percent, summary);
        a.updateToolbar();
    }
}
