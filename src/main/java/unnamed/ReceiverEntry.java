/*
 * Pairs a receiver with its filter. sendBroadcast tests the filter against each intent and calls
 * the receiver when it matches.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/** One registration of a receiver with its filter. */
public final class ReceiverEntry {
    public final IntentFilter filter;
    public final BroadcastReceiver receiver;

    public ReceiverEntry(IntentFilter filter, BroadcastReceiver receiver) {
        this.filter = filter;
        this.receiver = receiver;
    }
}
