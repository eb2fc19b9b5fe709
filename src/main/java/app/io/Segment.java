package app.io;

/**
 * One piece of a Buffer: the readable bytes of data are those from pos up to limit.
 */
final class Segment {
    final byte[] data;
    int pos;
    int limit;
    Segment next;

    /**
     * Takes the array as given. pos starts at 0, so all of it is readable.
     */
    Segment(byte[] data) {
        this.data = data;
        this.limit = data.length;
    }
}
