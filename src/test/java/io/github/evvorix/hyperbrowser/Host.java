/*
 * A JUnit rule that gives each test a launched MainActivity, with a TorService standing behind the
 * app's bind. It also has helpers that advance the paused main looper and read the settings or the
 * loaded URL. launch must run before the instance helpers, since they read activity. after stops
 * the Tor worker and the service, so no thread outlives the test.
 */
package io.github.evvorix.hyperbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.torproject.jni.TorService;

import unnamed.BroadcastRegistry;
import unnamed.TorManager;

/** The host's part of a run: Tor's service bound, the activity launched, the main looper turned. */
public final class Host extends ExternalResource {
    public TorService tor;
    public MainActivity activity;
    public ActivityController<MainActivity> controller;

    /** Launches MainActivity as the launcher (intent null) or a VIEW link does. */
    public MainActivity launch(Intent intent) {
        // Clearing the singletons makes this run build fresh ones over its own application, rather
        // than reuse a previous test's.
        TorManager.instance = null;
        BroadcastRegistry.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<TorService> service = Robolectric.buildService(TorService.class);
        tor = service.get();
        // Binding to TorService from the app now returns this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TorService.class), tor.onBind(new Intent(app, TorService.class)));
        // setup() creates, starts and resumes the activity.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Binding creates the service, as BIND_AUTO_CREATE does, after the app wrote its torrc.
        service.create();
        return activity;
    }

    /** Runs the main looper until Tor is ready and its proxy is in effect, at most the given looper seconds. */
    public boolean idleUntilTorReady(int seconds) throws InterruptedException {
        // Each step advances looper time by 100 ms, so seconds = 30 gives 300 steps. The real 20
        // ms sleep between steps lets Tor's threads make progress.
        for (int i = 0; i < seconds * 10; i++) {
            idle(100);
            // Ready only when Tor is up and the proxy in effect points at its HTTP tunnel port.
            // idle(0) then runs whatever was posted along the way.
            if (activity.torManager.isReady() && activity.currentProxy.endsWith(":" + activity.torManager.httpTunnelPort)) {
                idle(0);
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static void idle(long millis) {
        // Advances the paused main looper's clock and runs the tasks that fall due; with 0 it runs
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Stops the Tor watch so that nothing of this run reaches the next. */
    @Override protected void after() {
        TorManager manager = TorManager.instance;
        if (manager != null && manager.worker != null) {
            manager.worker.interrupt();
            // Joining waits until the worker ends, so it cannot touch the next test's state.
            try { manager.worker.join(); } catch (InterruptedException ignored) { }
        }
        if (tor != null) tor.onDestroy();
    }

    /** The app's settings, to set before a launch. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("hyper", Context.MODE_PRIVATE);
    }

    /** A request as the WebView hands it to the tab's client. */
    public static WebResourceRequest request(String url, boolean mainFrame) {
        // A GET request with a user gesture, no redirect and no headers; the url and main-frame
        // flag come from the arguments.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    public String loadedUrl() {
        // The shadow keeps the last URL passed to loadUrl, so the value stays unchanged when
        // nothing new loads.
        return shadowOf(activity.currentTab.webView).getLastLoadedUrl();
    }
}
