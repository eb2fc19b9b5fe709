/*
 * Declares a Source backed by a Buffer. It can test for remaining data, look ahead with require,
 * rangeEquals and indexOf, and read integers, byte arrays, ByteStrings and strings. Reads that
 * need a fixed count of bytes declare EOFException for when the data ends first.
 */
package app.io;

import java.io.EOFException;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

public interface BufferedSource extends Source, ReadableByteChannel {
    Buffer buffer();

    boolean exhausted();

    void require(long byteCount) throws EOFException;

    boolean rangeEquals(long offset, ByteString bytes);

    byte readByte() throws EOFException;

    short readShort() throws EOFException;

    short readShortLe() throws EOFException;

    int readInt() throws EOFException;

    int readIntLe() throws EOFException;

    long readLong() throws EOFException;

    void skip(long byteCount) throws EOFException;

    ByteString readByteString(long byteCount) throws EOFException;

    byte[] readByteArray(long byteCount) throws EOFException;

    void readFully(byte[] sink) throws EOFException;

    String readUtf8Line();

    String readUtf8(long byteCount);

    String readString(Charset charset);

    long indexOf(byte b);
}
