package app.io;

import java.io.IOException;

/**
 * Source wrapper; each read is one enter/exit pair.
 */
final class AsyncTimeout$2 implements Source {
    private AsyncTimeout timeout;
    private Source source;

    AsyncTimeout$2(AsyncTimeout timeout, Source source) {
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
                // On failure, the original exception takes precedence over a timeout.
                timeout.throwIfReached(false);
                throw e;
            }
            timeout.throwIfReached(true);
            return result;
        } catch (Throwable thrown) {
            throw sneakyRethrow(thrown);
        }
    }

    @Override
    public final void close() throws IOException {
        // Unlike read, close never enters the queue, so its exit calls return false and close
        // reports no timeout.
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

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
