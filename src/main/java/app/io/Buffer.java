package app.io;

/**
 * Bytes held in memory as a chain of segments, read from head onwards.
 */
public final class Buffer {
    Segment head;
    long size;

    /**
     * Appends a copy of the bytes as a new segment at the end.
     */
    public Buffer write(byte[] source) {
        // Cloned, so later changes to source don't alter the buffered bytes.
        Segment segment = new Segment(source.clone());
        if (head == null) {
            head = segment;
        } else {
            // Walks from head to find the tail, so each write costs time linear in the segment
            // count.
            Segment tail = head;
            while (tail.next != null) {
                tail = tail.next;
            }
            tail.next = segment;
        }
        size += source.length;
        return this;
    }
}
