/*
 * Delivers intents within the app. sendBroadcast looks up the entries registered for the intent's
 * action and keeps those whose filter matches. It then posts each matching receiver's onReceive to
 * the main looper. The lookup runs while holding the receivers map's lock. Delivery happens only
 * after the call has returned.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/** Broadcasts inside this process: receivers registered here get matching intents on the main thread. */
public final class BroadcastRegistry {
    public static BroadcastRegistry instance;

    /** Receiver → its ReceiverEntry list; action → the entries registered for it. */
    public final ArrayHashMap receivers = new ArrayHashMap();
    public final ArrayHashMap actions = new ArrayHashMap();
    public final Context appContext;
    public final Handler handler = new Handler(Looper.getMainLooper());

    private BroadcastRegistry(Context appContext) { this.appContext = appContext; }

    /**
     * The first call creates the instance over the application context, so a passed activity is
     * not kept; later calls return that same instance.
     */
    public static synchronized BroadcastRegistry getInstance(Context context) {
        if (instance == null) instance = new BroadcastRegistry(context.getApplicationContext());
        return instance;
    }

    /** Delivers the intent to each receiver whose filter matches it; true when there was one. */
    public final boolean sendBroadcast(Intent intent) {
        ArrayList<ReceiverEntry> matched = new ArrayList<>();
        synchronized (receivers) {
            ArrayList entries = (ArrayList) actions.get(intent.getAction());
            if (entries == null) return false;
            for (Object o : entries) {
                ReceiverEntry entry = (ReceiverEntry) o;
                // A negative result from IntentFilter.match means no match. With resolve false,
                // the type is taken only from the intent itself.
                if (entry.filter.match(appContext.getContentResolver(), intent, false, "BroadcastRegistry") >= 0) {
                    matched.add(entry);
                }
            }
        }
        // Posting starts after the lock is released. Each onReceive runs later on the main thread,
        // in the order the entries matched.
        for (ReceiverEntry entry : matched) {
            handler.post(() -> entry.receiver.onReceive(appContext, intent));
        }
        return !matched.isEmpty();
    }
}
