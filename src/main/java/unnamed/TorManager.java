/*
 * Runs the embedded Tor service and tracks its bootstrap state. start writes a client-only torrc,
 * registers TorStatusReceiver in the local registry and binds TorService. The service connection
 * and the receiver's ON broadcast then call startMonitor, whose TorWorker thread polls progress
 * until a tunnel port is known. Every state change goes through setStatus, which stores status and
 * percent and posts a StatusUpdater to the main thread.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import io.github.evvorix.hyperbrowser.MainActivity;

import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.torproject.jni.TorService;

/**
 * Kapselt den eingebetteten Tor-Dämon (org.torproject.jni.TorService).
 */
public final class TorManager {
    /**
     * Initial status; TorStatusReceiver ignores OFF broadcasts while the manager is still in it.
     */
    static final String STATUS_OFF = "off";

    public static TorManager instance;
    /**
     * Group 1 is the integer percent and group 2 the quoted summary, so a phase containing
     * PROGRESS=45 and SUMMARY="Loading" yields 45 and Loading.
     */
    public static final Pattern PROGRESS_PATTERN =
            Pattern.compile("PROGRESS=(\\d+).*?SUMMARY=\"([^\"]*)\"");
    public volatile MainActivity activity;
    /**
     * Main-looper handler, so StatusUpdaters and the delayed monitor start run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Context appContext;

    public TorService torService;
    /**
     * Set from bindService's result; start does nothing once it is true, and a failed bind leaves
     * it false for a retry.
     */
    public boolean bound;
    public Thread worker;

    public String status = STATUS_OFF;
    public int percent = 0;
    public int httpTunnelPort = -1;

    public final TorStatusReceiver statusReceiver = new TorStatusReceiver(this);

    public final TorServiceConnection serviceConnection = new TorServiceConnection(this);

    public TorManager(MainActivity activity) { this.appContext = activity.getApplicationContext(); }

    /** Übersetzt den von Tor gemeldeten Bootstrap-Schritt in einen verständlichen Text. */
    public static String statusMessage(String summary) {
        // Checks run in order, so a summary naming both connect and circuit gets the relay text,
        // and anything unmatched gets the generic start text.
        String s = summary.toLowerCase();
        if (s.contains("handshak") || s.contains("connect")) return "Verbinde mit einem Tor-Relais …";
        if (s.contains("consensus") || s.contains("status"))  return "Lade das Verzeichnis des Tor-Netzwerks …";
        if (s.contains("descriptor")) return "Lade Informationen über Relais …";
        if (s.contains("circuit"))    return "Baue einen verschlüsselten Tunnel auf …";
        return "Starte Tor …";
    }

    /**
     * Ready also requires a positive port, since httpTunnelPort starts at -1 and is only set at 100%.
     */
    public final boolean isReady() { return "ready".equals(status) && httpTunnelPort > 0; }

    public final void setStatus(String status, int percent, String statusLine) {
        this.status = status;
        this.percent = percent;
        handler.post(new StatusUpdater(this, status, percent, statusLine));
    }

    /** Startet Tor minimal und deaktiviert alles, was eine Relay-Rolle erfordern würde. */
    public final void start() {
        if (bound) return;
        try {
            java.io.File torrc = TorService.getTorrc(appContext);
            try (Writer w = new FileWriter(torrc)) {
                w.write(
                        "HTTPTunnelPort auto\n" +
                        "AvoidDiskWrites 1\n" +
                        "ClientOnly 1\n" +
                        "SafeLogging 1\n");
            }
        } catch (Exception ignored) { }

        setStatus("starting", 0, "Starte Tor …");
        BroadcastRegistry registry = BroadcastRegistry.getInstance(appContext);
        TorStatusReceiver receiver = this.statusReceiver;
        IntentFilter filter = new IntentFilter("org.torproject.android.intent.action.STATUS");
        // Empfänger lokal eintragen: einmal je Empfänger und einmal je Aktion des Filters; nach
        // einem gescheiterten bindService ist er schon eingetragen
        if (!registry.receivers.containsKey(receiver)) synchronized (registry.receivers) {
            ReceiverEntry entry = new ReceiverEntry(filter, receiver);
            // The same ReceiverEntry goes into the per-receiver list and into the list for each
            // filter action.
            ArrayList entries = (ArrayList) registry.receivers.get(receiver);
            if (entries == null) {
                entries = new ArrayList<>(1);
                registry.receivers.put(receiver, entries);
            }
            entries.add(entry);
            for (int i = 0; i < filter.countActions(); i++) {
                String action = filter.getAction(i);
                ArrayList actionEntries = (ArrayList) registry.actions.get(action);
                if (actionEntries == null) {
                    actionEntries = new ArrayList<>(1);
                    registry.actions.put(action, actionEntries);
                }
                actionEntries.add(entry);
            }
        }

        Intent intent = new Intent(appContext, TorService.class);
        // True only means the bind was accepted; the service itself arrives later in
        // TorServiceConnection.
        bound = appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) setStatus("error", 0, "Tor konnte nicht gestartet werden.");
    }

    /**
     * Returns early while a worker thread is alive or once status is ready, so only one polling
     * thread runs; the check and start happen under the instance lock.
     */
    public final synchronized void startMonitor() {
        if (worker != null && worker.isAlive()) return;
        if ("ready".equals(status)) return;
        worker = new Thread(new TorWorker(this, (byte) 0));
        worker.start();
    }

}
