/*
 * Declares a Sink that has its own in-memory Buffer. The write methods return a BufferedSink so
 * calls can be chained, and emitCompleteSegments and flush pass the buffered bytes downstream.
 */
package app.io;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

public interface BufferedSink extends Sink, WritableByteChannel {
    Buffer buffer();

    BufferedSink write(byte[] source);

    BufferedSink write(byte[] source, int offset, int byteCount);

    BufferedSink writeUtf8(String string);

    BufferedSink writeByte(int b);

    BufferedSink writeShort(int s);

    BufferedSink writeInt(int i);

    BufferedSink writeLong(long v);

    BufferedSink emitCompleteSegments();

    @Override
    void flush() throws IOException;
}
