package app.io;

final class Util {
    private Util() {
    }

    /**
     * Throws when byteCount bytes from offset don't lie within size.
     */
    static void checkOffsetAndCount(long size, long offset, long byteCount) {
        // The OR is negative when either value is. Using size - offset avoids the overflow that
        // offset + byteCount could hit.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException(
                    String.format("size=%s offset=%s byteCount=%s", size, offset, byteCount));
        }
    }
}
