/*
 * Enforces I/O timeouts from a background watchdog thread. enter() links this node into a static
 * queue sorted by due time and headed by the sentinel in head, and exit() unlinks it, reporting
 * whether the watchdog got there first. WatchdogThread calls takeNext() under the class lock and
 * calls timedOut() on each due node. TimeoutSink and TimeoutSource wrap each delegated call in
 * enter()/exit() and turn a timed-out call into an InterruptedIOException. enter() must be paired
 * with exit(), or a second enter() throws.
 */
package app.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class AsyncTimeout extends Timeout {
    /**
     * How long the watchdog waits on an empty queue before it shuts down.
     */
    private static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(60L);
    private static final long IDLE_THRESHOLD_NANOS = TimeUnit.MILLISECONDS.toNanos(AsyncTimeout.TIMEOUT_MILLIS);
    /**
     * Sentinel node of the queue; null while no watchdog is running. It is read and changed only
     * under the AsyncTimeout.class lock.
     */
    @Nullable
    static AsyncTimeout head;
    /**
     * True between enter() and exit() only when a timeout or deadline applied.
     */
    private boolean inQueue;
    /**
     * Next node in the queue, ordered by timeoutAt.
     */
    @Nullable
    private AsyncTimeout next;
    /**
     * Absolute due time on the System.nanoTime() clock.
     */
    private long timeoutAt;

    public AsyncTimeout() {}

    /**
     * Wraps the sink so that each write, flush and close runs under this timeout.
     */
    public final Sink sink(Sink sink) {
        return new TimeoutSink(this, sink);
    }

    /**
     * Wraps the source so that each read runs under this timeout.
     */
    public final Source source(Source source) {
        return new TimeoutSource(this, source);
    }

    /**
     * With no timeout and no deadline the node is never queued, so exit() returns false and
     * nothing can time out.
     */
    public final void enter() {
        if(this.inQueue) {
            throw new IllegalStateException("Unbalanced enter/exit");
        } else {
            long timeoutNanos = this.timeoutNanos();
            boolean hasDeadline = this.hasDeadline();
            if(timeoutNanos != 0L || hasDeadline) {
                this.inQueue = true;
                schedule(this, timeoutNanos, hasDeadline);
            }

        }
    }

    private static synchronized void schedule(AsyncTimeout node, long timeoutNanos, boolean hasDeadline) {
        // The sentinel and a new watchdog are created lazily, including again after an idle
        // watchdog has cleared head.
        if(head == null) {
            head = new AsyncTimeout();
            (new WatchdogThread()).start();
        }

        long now = System.nanoTime();
        // Both limits are set, so the earlier one wins. With now=1000, timeout=500 and
        // deadline=1300, min(500, 300) + 1000 gives 1300.
        if(timeoutNanos != 0L && hasDeadline) {
            node.timeoutAt = Math.min(timeoutNanos, node.deadlineNanoTime() - now) + now;
        } else if(timeoutNanos != 0L) {
            node.timeoutAt = now + timeoutNanos;
        } else {
            if(!hasDeadline) {
                // Unreachable through enter(), which queues a node only when it has a timeout or a
                // deadline.
                throw new AssertionError();
            }

            node.timeoutAt = node.deadlineNanoTime();
        }

        // Due times are compared as differences from now, which keeps the ordering correct even if
        // nanoTime values wrap.
        long remainingNanos = node.timeoutAt - now;

        // Keep the queue sorted by time remaining.
        AsyncTimeout prev;
        // Stops before the first node due strictly later, so nodes with equal times stay in
        // arrival order.
        for(prev = head; prev.next != null && remainingNanos >= prev.next.timeoutAt - now; prev = prev.next) {
            ;
        }

        node.next = prev.next;
        prev.next = node;
        if(prev == head) {
            // The new node is now first: wake the watchdog.
            AsyncTimeout.class.notify();
        }

    }

    /**
     * Returns true only when the watchdog has already dequeued this node, meaning it timed out.
     */
    public final boolean exit() {
        if(!this.inQueue) {
            return false;
        } else {
            // Cleared before removal, so enter() may be called again whatever the outcome.
            this.inQueue = false;
            return remove(this);
        }
    }

    // Returns true if the node was no longer queued, i.e. it already timed out.
    private static synchronized boolean remove(AsyncTimeout node) {
        for(AsyncTimeout prev = head; prev != null; prev = prev.next) {
            if(prev.next == node) {
                prev.next = node.next;
                node.next = null;
                return false;
            }
        }

        return true;
    }

    /**
     * Runs on the watchdog thread, outside the class lock, once this node is due; the base version
     * does nothing.
     */
    protected void timedOut() {
    }

    /**
     * Always dequeues. It throws only if the node timed out and throwOnTimeout is set; error paths
     * pass false so the original exception wins.
     */
    final void throwIfReached(boolean throwOnTimeout) throws IOException {
        if(this.exit() && throwOnTimeout) {
            throw this.newTimeoutException(null);
        }
    }

    /**
     * Dequeues, then returns the cause unchanged if the call finished in time, or a timeout
     * exception that wraps it.
     */
    final IOException wrapIfTimedOut(IOException cause) {
        return !this.exit()?cause:this.newTimeoutException(cause);
    }

    protected IOException newTimeoutException(@Nullable IOException cause) {
        InterruptedIOException e = new InterruptedIOException("timeout");
        if(cause != null) {
            e.initCause(cause);
        }

        return e;
    }

    // Returns the head sentinel when the queue stayed idle, null when nothing is due yet.
    @Nullable
    static AsyncTimeout takeNext() throws InterruptedException {
        // The caller must hold the AsyncTimeout.class lock, which wait() requires. A notify() from
        // schedule() can end either wait early, and a null result makes the watchdog loop and look
        // again.
        AsyncTimeout result = null;
        AsyncTimeout node = head.next;
        if(node == null) {
            long startNanos = System.nanoTime();
            AsyncTimeout.class.wait(TIMEOUT_MILLIS);
            if(head.next == null && System.nanoTime() - startNanos >= IDLE_THRESHOLD_NANOS) {
                result = head;
            }

            return result;
        } else {
            long now = System.nanoTime();
            long waitNanos = node.timeoutAt - now;
            if(waitNanos > 0L) {
                // Splits the delay for Object.wait(long, int); for example, 2,500,000 ns becomes
                // wait(2, 500000).
                long waitMillis = waitNanos / 1000000L;
                long remainderNanos = waitNanos - waitMillis * 1000000L;
                AsyncTimeout.class.wait(waitMillis, (int)remainderNanos);
                return result;
            } else {
                // The due node is unlinked here, so its later exit() fails to find it and reports
                // a timeout.
                head.next = node.next;
                node.next = null;
                return node;
            }
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable propagates unchanged. Callers write
        // "throw sneakyRethrow(...)" so the compiler sees a throw.
        throw (T) thrown;
    }

    private static final class TimeoutSink implements Sink {
        private AsyncTimeout timeout;
        private Sink sink;

        TimeoutSink(AsyncTimeout timeout, Sink sink) {
            this.timeout = timeout;
            this.sink = sink;
        }

        @Override
        public final void write(Buffer source, long byteCount) {
            try {
                // Rejects a byteCount that is negative or larger than the buffered bytes.
                Util.checkOffsetAndCount(source.size, 0L, byteCount);

                while (byteCount > 0L) {
                    Segment segment = source.head;

                    // Write at most 64 KiB at a time, ending on a segment boundary.
                    long toWrite;
                    // For example, with 8192-byte segments and byteCount 100000, eight segments
                    // reach 65536 and the loop ends, so 65536 bytes go first and 34464 bytes go in
                    // the next pass.
                    for (toWrite = 0L; toWrite < 65536L; segment = segment.next) {
                        toWrite += segment.limit - segment.pos;
                        if (toWrite >= byteCount) {
                            toWrite = byteCount;
                            break;
                        }
                    }

                    // Each chunk gets its own enter/exit, so the timeout limits one chunk at a
                    // time, not the whole write.
                    timeout.enter();
                    try {
                        try {
                            // Makes the IOException handler below valid.
                            if (false) {
                                throw (IOException) null;
                            }
                            this.sink.write(source, toWrite);
                        } catch (IOException e) {
                            throw timeout.wrapIfTimedOut(e);
                        }
                    } catch (Throwable e) {
                        // On any failure the node is still dequeued; passing false lets the
                        // original exception propagate.
                        timeout.throwIfReached(false);
                        throw e;
                    }
                    byteCount -= toWrite;
                    // Even after a successful chunk, a timeout that fired during it makes the
                    // write fail.
                    timeout.throwIfReached(true);
                }
            } catch (Throwable thrown) {
                throw sneakyRethrow(thrown);
            }
        }

        @Override
        public final void flush() throws IOException {
            // flush declares IOException, so it follows the same pattern without the sneaky
            // rethrow.
            timeout.enter();
            try {
                try {
                    this.sink.flush();
                } catch (IOException e) {
                    throw timeout.wrapIfTimedOut(e);
                }
            } catch (Throwable e) {
                timeout.throwIfReached(false);
                throw e;
            }
            timeout.throwIfReached(true);
        }

        @Override
        public final void close() {
            try {
                timeout.enter();
                try {
                    try {
                        // Makes the IOException handler below valid.
                        if (false) {
                            throw (IOException) null;
                        }
                        this.sink.close();
                    } catch (IOException e) {
                        throw timeout.wrapIfTimedOut(e);
                    }
                } catch (Throwable e) {
                    timeout.throwIfReached(false);
                    throw e;
                }
                timeout.throwIfReached(true);
            } catch (Throwable thrown) {
                throw sneakyRethrow(thrown);
            }
        }

        @Override
        public final Timeout timeout() {
            return timeout;
        }

        @Override
        public final String toString() {
            return "AsyncTimeout.sink(" + this.sink + ")";
        }
    }

    private static final class TimeoutSource implements Source {
        private AsyncTimeout timeout;
        private Source source;

        TimeoutSource(AsyncTimeout timeout, Source source) {
            this.timeout = timeout;
            this.source = source;
        }

        @Override
        public final long read(Buffer sink, long byteCount) {
            try {
                timeout.enter();
                long result;
                try {
                    try {
                        // Makes the IOException handler below valid.
                        if (false) {
                            throw (IOException) null;
                        }
                        result = this.source.read(sink, byteCount);
                    } catch (IOException e) {
                        throw timeout.wrapIfTimedOut(e);
                    }
                } catch (Throwable e) {
                    timeout.throwIfReached(false);
                    throw e;
                }
                // A read that finished but whose timeout fired is still reported as a timeout, and
                // the bytes read are not returned.
                timeout.throwIfReached(true);
                return result;
            } catch (Throwable thrown) {
                throw sneakyRethrow(thrown);
            }
        }

        @Override
        public final void close() throws IOException {
            try {
                try {
                    this.source.close();
                } catch (IOException e) {
                    throw timeout.wrapIfTimedOut(e);
                }
            } catch (Throwable e) {
                timeout.throwIfReached(false);
                throw e;
            }
            timeout.throwIfReached(true);
        }

        @Override
        public final Timeout timeout() {
            return timeout;
        }

        @Override
        public final String toString() {
            return "AsyncTimeout.source(" + this.source + ")";
        }
    }
}
