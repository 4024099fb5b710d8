/*
 * Host set filled by BackgroundTask; the volatile loaded flag publishes the finished set to the
 * threads that read it.
 */
package unnamed;

import java.util.HashSet;

public final class TrackerBlocklist {
    public volatile boolean loaded;
    public final HashSet blockedHosts = new HashSet(120000);
}
