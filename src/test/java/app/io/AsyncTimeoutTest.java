/*
 * Checks AsyncTimeout's watchdog. After enter(), a step that runs past its timeout or deadline
 * makes timedOut() fire on another thread, and exit() reports whether that happened. The sink and
 * source wrappers must fail a call that outlasts the timeout with
 * InterruptedIOException("timeout"), and must refuse a byte count larger than the buffer before
 * writing. JUnit builds a new instance for each test, so the latch and timeout start fresh.
 */
package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AsyncTimeoutTest {
    /**
     * timedOut() counts this latch down, so a test can wait up to 5 s for the watchdog instead of
     * sleeping a fixed time.
     */
    private final CountDownLatch timedOut = new CountDownLatch(1);
    private final AsyncTimeout timeout = new AsyncTimeout() {
        @Override
        protected void timedOut() {
            timedOut.countDown();
        }
    };

    /** A sink and source whose every call takes the given time. */
    private static final class Slow implements Sink, Source {
        /**
         * Every call sleeps this long, so a 300 ms Slow runs far past a 50 ms timeout.
         */
        final long millis;
        long written;

        Slow(long millis) {
            this.millis = millis;
        }

        private void take() {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // An interrupt fails the test; AssertionError is not an Exception, so
                // assertTimesOut's catch lets it through.
                throw new AssertionError(e);
            }
        }

        @Override
        public void write(Buffer source, long byteCount) {
            take();
            written += byteCount;
        }

        @Override
        public long read(Buffer sink, long byteCount) {
            take();
            // Reports the full count as read without touching the buffer, so only the timing is
            // under test.
            return byteCount;
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }

        @Override
        public Timeout timeout() {
            return null;
        }
    }

    @Test
    public void operationThatOutlastsItsTimeoutIsTimedOut() throws Exception {
        timeout.timeout(50, TimeUnit.MILLISECONDS);
        timeout.enter();
        assertTrue(timedOut.await(5, TimeUnit.SECONDS));
        // exit() returns true because timedOut() already ran during the step.
        assertTrue(timeout.exit());
    }

    @Test
    public void deadlineTimesOutToo() throws Exception {
        timeout.deadlineNanoTime(System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(50));
        timeout.enter();
        assertTrue(timedOut.await(5, TimeUnit.SECONDS));
        assertTrue(timeout.exit());
    }

    @Test
    public void operationWithinItsTimeoutIsNot() {
        timeout.timeout(5, TimeUnit.SECONDS);
        timeout.enter();
        assertFalse(timeout.exit());
        // A count still at 1 shows that timedOut() never ran.
        assertEquals(1, timedOut.getCount());
    }

    @Test
    public void withNoTimeoutNothingIsQueued() throws Exception {
        // With neither a timeout nor a deadline, entering twice raises none of the
        // IllegalStateException that enteringTwiceThrows expects.
        timeout.enter();
        timeout.enter();
        assertFalse(timeout.exit());
    }

    @Test(expected = IllegalStateException.class)
    public void enteringTwiceThrows() {
        timeout.timeout(5, TimeUnit.SECONDS);
        timeout.enter();
        // With a timeout set, a second enter before exit is rejected.
        timeout.enter();
    }

    @Test
    public void slowWriteAndReadThrowTimeout() {
        timeout.timeout(50, TimeUnit.MILLISECONDS);
        Buffer buffer = new Buffer().write(new byte[] {1, 2, 3});
        // Each call sleeps 300 ms against a 50 ms timeout, so each wrapper must report a timeout
        // instead of returning normally.
        assertTimesOut(() -> timeout.sink(new Slow(300)).write(buffer, 3));
        assertTimesOut(() -> timeout.source(new Slow(300)).read(buffer, 3));
    }

    private static void assertTimesOut(Runnable call) {
        try {
            call.run();
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof InterruptedIOException);
            assertEquals("timeout", e.getMessage());
        }
    }

    @Test
    public void fastWriteGoesThroughAndCountOverSizeIsRefused() throws IOException {
        timeout.timeout(5, TimeUnit.SECONDS);
        Slow sink = new Slow(0);
        // Two 40000-byte segments give a size of 80000, so a count of 80000 spans both exactly
        // while 80001 is one byte over.
        Buffer buffer = new Buffer().write(new byte[40000]).write(new byte[40000]);
        timeout.sink(sink).write(buffer, 80000);
        assertEquals(80000, sink.written);
        try {
            // The over-size count is refused before the sink is called, which written staying at
            // 80000 confirms.
            timeout.sink(sink).write(buffer, 80001);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
            assertEquals(80000, sink.written);
        }
    }
}
