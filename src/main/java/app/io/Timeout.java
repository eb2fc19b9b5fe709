package app.io;

import java.util.concurrent.TimeUnit;

/**
 * How long an operation may take: a timeout for each step, a deadline for the whole, or neither.
 */
public class Timeout {
    private long timeoutNanos;
    private boolean hasDeadline;
    private long deadlineNanoTime;

    /**
     * Sets how long one step may take; 0 means no timeout.
     */
    public Timeout timeout(long timeout, TimeUnit unit) {
        // Stored in nanoseconds. For example, 2 seconds becomes 2,000,000,000.
        this.timeoutNanos = unit.toNanos(timeout);
        return this;
    }

    /**
     * 0 when never set, meaning no per-step limit.
     */
    public long timeoutNanos() {
        return timeoutNanos;
    }

    public boolean hasDeadline() {
        return hasDeadline;
    }

    /**
     * Meaningful only when hasDeadline() is true.
     */
    public long deadlineNanoTime() {
        return deadlineNanoTime;
    }

    /**
     * Sets the System.nanoTime() by which the whole operation must be done.
     */
    public Timeout deadlineNanoTime(long deadlineNanoTime) {
        // Once set, a deadline stays set. A later call only moves it.
        this.hasDeadline = true;
        this.deadlineNanoTime = deadlineNanoTime;
        return this;
    }
}
