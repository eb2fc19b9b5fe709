package app.io;

import java.io.IOException;

/**
 * Sink wrapper that runs each write, flush and close under the timeout.
 */
final class AsyncTimeout$1 implements Sink {
    private AsyncTimeout timeout;
    private Sink sink;

    AsyncTimeout$1(AsyncTimeout timeout, Sink sink) {
        this.timeout = timeout;
        this.sink = sink;
    }

    @Override
    public final void write(Buffer source, long byteCount) {
        try {
            // Rejects a byteCount larger than the buffered size before anything is written.
            Util.checkOffsetAndCount(source.size, 0L, byteCount);

            while (byteCount > 0L) {
                Segment segment = source.head;

                // Write at most 64 KiB at a time, ending on a segment boundary.
                long toWrite;
                for (toWrite = 0L; toWrite < 65536L; segment = segment.next) {
                    // Example: with 8192-byte segments, the sum reaches 65536 after eight segments
                    // and the loop stops. A smaller byteCount caps it earlier.
                    toWrite += (long) (segment.limit - segment.pos);
                    if (toWrite >= byteCount) {
                        toWrite = byteCount;
                        break;
                    }
                }

                // Each chunk gets its own enter/exit pair, so the timeout limits one chunk, not
                // the whole write.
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
                    // On failure, exit without throwing a timeout, so the original exception
                    // propagates.
                    timeout.throwIfReached(false);
                    throw e;
                }
                byteCount -= toWrite;
                // Leaves the queue and throws InterruptedIOException if the watchdog fired during
                // this chunk.
                timeout.throwIfReached(true);
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions escape unchanged even though write declares none.
            throw sneakyRethrow(thrown);
        }
    }

    @Override
    public final void flush() throws IOException {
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

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
