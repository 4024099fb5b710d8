/*
 * Stand-in for the Tor daemon behind org.torproject.jni.TorService (a host program that no
 * registry serves). It routes nothing: it opens an HTTP tunnel listener and a control listener on
 * loopback, reports its bootstrap in Tor's form, answers the control commands the browser sends,
 * and broadcasts its ON/OFF status through the app's local broadcasts.
 */
package org.torproject.jni;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.freehaven.tor.control.TorControlConnection;

import unnamed.BroadcastRegistry;

public class TorService extends Service {
    public static final String ACTION_STATUS = "org.torproject.android.intent.action.STATUS";
    public static final String EXTRA_STATUS = "org.torproject.android.intent.extra.STATUS";

    public class LocalBinder extends Binder {
        public TorService getService() { return TorService.this; }
    }

    private final IBinder binder = new LocalBinder();
    private volatile int progress;
    private volatile int httpTunnelPort = -1;
    private volatile TorControlConnection controlConnection;
    private ServerSocket tunnelListener;
    private ServerSocket controlListener;
    /** How many NEWNYM signals the control listener has answered. */
    public volatile int newnymCount;

    public static File getTorrc(Context context) { return new File(context.getFilesDir(), "torrc"); }

    @Override public void onCreate() {
        super.onCreate();
        new Thread(this::bootstrap, "tor-stand-in").start();
    }

    private void bootstrap() {
        try {
            String torrc = getTorrc(this).exists()
                    ? new String(Files.readAllBytes(getTorrc(this).toPath()), StandardCharsets.UTF_8) : "";
            progress = 50;
            InetAddress loopback = InetAddress.getLoopbackAddress();
            if (torrc.contains("HTTPTunnelPort auto")) {
                tunnelListener = new ServerSocket(0, 50, loopback);
                httpTunnelPort = tunnelListener.getLocalPort();
            }
            controlListener = new ServerSocket(0, 1, loopback);
            new Thread(this::answerControl, "tor-control").start();
            controlConnection = new TorControlConnection(new Socket(loopback, controlListener.getLocalPort()));
            progress = 100;
            // Only ON and OFF are ever broadcast, while the real TorService also broadcasts
            // STARTING and STOPPING. A failed start here broadcasts nothing and only leaves
            // progress at 0.
            BroadcastRegistry.getInstance(this).sendBroadcast(new Intent(ACTION_STATUS).putExtra(EXTRA_STATUS, "ON"));
        } catch (Exception e) {
            progress = 0;
        }
    }

    /** Answers the control commands: SIGNAL NEWNYM and AUTHENTICATE with 250 OK, others 510. */
    private void answerControl() {
        // Only one control connection is accepted and served here, whereas a real Tor control port
        // keeps taking new connections.
        try (Socket s = controlListener.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII))) {
            OutputStream out = s.getOutputStream();
            for (String line; (line = in.readLine()) != null; ) {
                String reply = "250 OK\r\n";
                if (line.equalsIgnoreCase("SIGNAL NEWNYM")) newnymCount++;
                else if (!line.toUpperCase().startsWith("AUTHENTICATE")) reply = "510 Unrecognized command\r\n";
                out.write(reply.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (Exception ignored) { }
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    @Override public void onDestroy() {
        try {
            if (tunnelListener != null) tunnelListener.close();
            if (controlListener != null) controlListener.close();
        } catch (Exception ignored) { }
        BroadcastRegistry.getInstance(this).sendBroadcast(new Intent(ACTION_STATUS).putExtra(EXTRA_STATUS, "OFF"));
        super.onDestroy();
    }

    public int getHttpTunnelPort() { return httpTunnelPort; }

    public TorControlConnection getTorControlConnection() { return controlConnection; }

    /** Answers status/bootstrap-phase from this stand-in's own state. */
    public String getInfo(String key) {
        if (!"status/bootstrap-phase".equals(key)) return null;
        int p = progress;
        String tag = p >= 100 ? "done" : p > 0 ? "loading_descriptors" : "starting";
        String summary = p >= 100 ? "Done" : p > 0 ? "Loading relay descriptors" : "Starting";
        return "NOTICE BOOTSTRAP PROGRESS=" + p + " TAG=" + tag + " SUMMARY=\"" + summary + "\"";
    }
}
