/*
 * Checks smaller library pieces under Robolectric: ParcelStructWriter writing keyed entries into a
 * Parcel and finding them again by key, FeatureGate and MultiProcessFeature answering from the
 * provider's reported features and statics, the API 28 WebView version check for darkening, and
 * BroadcastRegistry delivering a broadcast from another thread on the main thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Parcel;

import io.github.evvorix.hyperbrowser.Host;
import io.github.evvorix.hyperbrowser.MainActivity;

import org.chromium.support_lib_boundary.util.Features;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The parcel writer, the WebView feature queries and the local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule public final Host host = new Host();

    @Test
    public void parcelEntriesAreWrittenAndFoundByKey() {
        Parcel parcel = Parcel.obtain();
        ParcelStructWriter writer = new ParcelStructWriter(parcel);
        // Entries with keys 1 to 4 are started in turn, each followed by one value written
        // straight into the parcel; the last entry gets no value.
        writer.startEntry(1);
        parcel.writeInt(42);
        writer.startEntry(2);
        parcel.writeString("zwei");
        writer.startEntry(3);
        parcel.writeLong(3L);
        writer.startEntry(4);
        parcel.setDataPosition(0);
        assertEquals(4 + 4 + 4, parcel.readInt());

        parcel.setDataPosition(0);
        // A second writer over the rewound parcel acts as a reader; skipToKey leaves the parcel at
        // the value of key 2.
        ParcelStructWriter reader = new ParcelStructWriter(parcel);
        assertTrue(reader.skipToKey(2));
        assertEquals("zwei", parcel.readString());
        // The nested view shares the read cache and spans from the current data position to the
        // reader's position.
        ParcelStructWriter nested = reader.openNested();
        assertSame(reader.readCache, nested.readCache);
        assertEquals(parcel.dataPosition(), nested.start);
        assertEquals(reader.position, nested.end);
        assertTrue(reader.skipToKey(3));
        assertEquals(3L, parcel.readLong());
        // Lookups only move forward: after key 3 has been reached, key 2 is not found again.
        assertFalse(reader.skipToKey(2));
        parcel.recycle();
    }

    @Test
    public void featuresAreSupportedOnlyAsTheProviderReports() {
        // A feature counts only as the provider reports it. The name with a :dev suffix is
        // accepted only once the build type is userdebug, and the finally block restores the plain
        // name.
        assertTrue(FeatureGate.isSupported("PROXY_OVERRIDE"));
        assertFalse(FeatureGate.isSupported("UNKNOWN"));
        WebFeatures.supportedFeatures.remove(Features.PROXY_OVERRIDE);
        WebFeatures.supportedFeatures.add(Features.PROXY_OVERRIDE + ":dev");
        try {
            assertFalse(FeatureGate.isSupported("PROXY_OVERRIDE"));
            ShadowBuild.setType("userdebug");
            assertTrue(FeatureGate.isSupported("PROXY_OVERRIDE"));
        } finally {
            WebFeatures.supportedFeatures.remove(Features.PROXY_OVERRIDE + ":dev");
            WebFeatures.supportedFeatures.add(Features.PROXY_OVERRIDE);
        }
        // FallbackProvider reports no features at all.
        assertEquals(0, new FallbackProvider().getFeatureNames().length);
    }

    @Test
    public void darkeningBelowApi29NeedsWebView105() {
        PackageInfo webView = new PackageInfo();
        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT faked as 28, darkening needs WebView major version 105 or later:
        // 104.0.5112.97 fails, 105.0.5195.136 passes, and the unparsable name dev fails. Once
        // SDK_INT is restored, it is available again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            webView.versionName = "104.0.5112.97";
            ShadowWebView.setCurrentWebViewPackage(webView);
            assertFalse(FeatureGate.ALGORITHMIC_DARKENING.isAvailable());
            webView.versionName = "105.0.5195.136";
            assertTrue(FeatureGate.ALGORITHMIC_DARKENING.isAvailable());
            webView.versionName = "dev";
            assertFalse(FeatureGate.ALGORITHMIC_DARKENING.isAvailable());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(FeatureGate.ALGORITHMIC_DARKENING.isAvailable());
    }

    @Test
    public void multiProcessAsksTheProvidersStatics() {
        MultiProcessFeature feature = new MultiProcessFeature("MULTI_PROCESS_ENABLED", Features.MULTI_PROCESS_QUERY);
        // The feature answers from the multiProcessEnabled static recorded by the reflection util.
        SupportLibReflectionUtil.multiProcessEnabled = true;
        assertTrue(feature.isAvailable());
        SupportLibReflectionUtil.multiProcessEnabled = false;
        assertFalse(feature.isAvailable());
    }

    @Test
    public void broadcastsReachTheirReceiversOnTheMainThread() throws Exception {
        MainActivity a = host.launch(null);
        assertTrue(host.idleUntilTorReady(30));
        BroadcastRegistry registry = BroadcastRegistry.getInstance(a);
        // An action with no registered receiver makes sendBroadcast return false.
        assertFalse(registry.sendBroadcast(new Intent("other.ACTION")));
        boolean[] sent = {false};
        // Sent from another thread, the call returns true at once, but the receiver runs only when
        // the main looper is idled, so the status stays ready until Host.idle(0).
        Thread sender = new Thread(() -> sent[0] = registry.sendBroadcast(
                new Intent("org.torproject.android.intent.action.STATUS").putExtra("org.torproject.android.intent.extra.STATUS", "OFF")));
        sender.start();
        sender.join();
        assertTrue(sent[0]);
        assertEquals("ready", a.torManager.status);
        Host.idle(0);
        assertEquals("error", a.torManager.status);
    }
}
