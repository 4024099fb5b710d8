/*
 * Runs the activity as a manual launcher. It uses a VIEW intent built from the url system property
 * if one is given, prints the address bar, tab count, Tor bar and last loaded URL, and when Tor is
 * enabled waits up to 30 s for readiness before printing again.
 */
package io.github.evvorix.hyperbrowser;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the browser under Robolectric and prints what its screen shows; not a test.
 * mvn -q test -Dtest=StartBrowser [-Durl=http://example.org]
 */
@RunWith(RobolectricTestRunner.class)
public class StartBrowser {
    @Rule public final Host host = new Host();

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url", "");
        // An empty or absent url property launches with a null intent, as from the home screen.
        Intent intent = url.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = host.launch(intent);
        show(activity, "gestartet");
        if (activity.settingsStore.isTorEnabled()) {
            boolean ready = host.idleUntilTorReady(30);
            show(activity, ready ? "Tor bereit" : "Tor nach 30 s nicht bereit");
        }
    }

    private void show(MainActivity activity, String when) {
        System.out.println("== " + when);
        System.out.println("Adresszeile: " + activity.addressBar.getText());
        System.out.println("Tabs:        " + activity.tabCountView.getText());
        // The Tor bar line is printed only while the bar is visible.
        if (activity.torBar.getVisibility() == View.VISIBLE) {
            System.out.println("Tor-Leiste:  " + activity.torText.getText() + " " + activity.torPercent.getText());
        }
        System.out.println("Geladen:     " + host.loadedUrl());
    }
}
