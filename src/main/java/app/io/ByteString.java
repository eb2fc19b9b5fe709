package app.io;

/**
 * An immutable run of bytes, the type BufferedSource's reads and comparisons name.
 */
public final class ByteString {
}
