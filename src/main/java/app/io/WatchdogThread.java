/*
 * Daemon thread that repeatedly takes due nodes from AsyncTimeout's queue under the class lock. It
 * calls timedOut() on each node only after releasing that lock. It exits when takeNext() returns
 * the head sentinel and clears head so that the next schedule() starts a new watchdog. An
 * InterruptedException is swallowed and the loop carries on.
 */
package app.io;

final class WatchdogThread extends Thread {
    WatchdogThread() {
        super("Okio Watchdog");
        // As a daemon, this thread does not keep the JVM running.
        this.setDaemon(true);
    }

    @Override
    public final void run() {
        while(true) {
            try {
                while(true) {
                    AsyncTimeout node;
                    synchronized(AsyncTimeout.class) {
                        node = AsyncTimeout.takeNext();
                        if(node == null) {
                            // Nothing was due yet, or the wait was cut short, so the loop checks
                            // again.
                            continue;
                        }

                        // The queue stayed idle: stop the watchdog.
                        if(node == AsyncTimeout.head) {
                            AsyncTimeout.head = null;
                            return;
                        }
                    }

                    node.timedOut();
                }
            } catch (InterruptedException e) {
                ;
            }
        }
    }
}
