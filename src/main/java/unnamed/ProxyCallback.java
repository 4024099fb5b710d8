/*
 * Runs each command at once on the calling thread, with no queue or thread switch.
 */
package unnamed;

import java.util.concurrent.Executor;

/** Runs the provider's proxy callbacks on the thread that reports them; they hop to the UI themselves. */
public final class ProxyCallback implements Executor {
    @Override public final void execute(Runnable command) { command.run(); }
}
