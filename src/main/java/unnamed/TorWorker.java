/*
 * One Runnable type serving three jobs chosen by kind, with target cast to match. The target must
 * be a TorManager for kinds 0 and 1 and a BrowserWebViewClient otherwise, or the cast fails.
 */
package unnamed;

import io.github.evvorix.hyperbrowser.MainActivity;

import java.util.regex.Matcher;

import org.torproject.jni.TorService;

public final class TorWorker implements Runnable {
    public final byte kind;
    public final Object target;
    public TorWorker(Object target, byte kind) { this.kind = kind; this.target = target; }
    @Override public final void run() {
        // 0: Bootstrap überwachen, 1: Überwachung starten, sonst: blockierte Anfrage eines Tabs zählen
        switch (kind) {
            case 0: break;
            case 1: { TorManager mgr = (TorManager) this.target; mgr.startMonitor(); return; }
            default: { BrowserWebViewClient c = (BrowserWebViewClient) this.target; TabState tab = c.tabState;
                // Counts a blocked request for the tab; the toolbar is refreshed only when this is
                // the visible tab.
                tab.blockedCount = tab.blockedCount + 1;
                MainActivity a = c.activity; if (tab == a.currentTab) a.updateToolbar(); return; }
        }
        // Polls every 500 ms until interrupted, until the service reference becomes null, or until
        // 100% is reached with a positive tunnel port; at 100% without a port it keeps polling.
        TorManager mgr = (TorManager) this.target;
        long began = System.currentTimeMillis();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                TorService tor = mgr.torService;
                if (tor == null) return;
                // Before the control connection exists there is nothing to query, so it only
                // waits.
                if (tor.getTorControlConnection() == null) { Thread.sleep(500); continue; }
                String phase = tor.getInfo("status/bootstrap-phase");
                if (phase != null) {
                    Matcher m = TorManager.PROGRESS_PATTERN.matcher(phase);
                    if (m.find()) {
                        // Example: PROGRESS=45 posts starting with 45 and the summary mapped by
                        // statusMessage.
                        int pct = Integer.parseInt(m.group(1));
                        if (pct >= 100) {
                            int port = tor.getHttpTunnelPort();
                            if (port > 0) { mgr.httpTunnelPort = port; mgr.setStatus("ready", 100, "Verbunden"); return; }
                        } else { mgr.setStatus("starting", pct, TorManager.statusMessage(m.group(2))); }
                    }
                }
                // After 90 seconds without ready, the slow-network hint is posted on every pass,
                // keeping the last percent.
                if (System.currentTimeMillis() - began > 90_000L && !"ready".equals(mgr.status))
                    mgr.setStatus("starting", mgr.percent,
                            "Das dauert länger als üblich – das Netzwerk könnte Tor blockieren.");
                Thread.sleep(500);
            } catch (InterruptedException e) { return; }
            catch (Exception e) { try { Thread.sleep(500); } catch (InterruptedException ie) { return; } }
        }
    }
}
