package app.io;

import java.io.IOException;

/**
 * Supplies bytes into a Buffer; read returns the count read.
 */
public interface Source {
    /**
     * Declares no IOException, unlike close().
     */
    long read(Buffer sink, long byteCount);

    void close() throws IOException;

    Timeout timeout();
}
