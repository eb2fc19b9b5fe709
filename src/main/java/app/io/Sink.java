package app.io;

import java.io.IOException;

/**
 * Receives bytes taken from a Buffer.
 */
public interface Sink {
    /**
     * Declares no IOException, unlike flush().
     */
    void write(Buffer source, long byteCount);

    void flush() throws IOException;

    void close();

    Timeout timeout();
}
