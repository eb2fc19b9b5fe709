/*
 * Unchecked exception that optionally carries another throwable as its cause.
 */
package app.error;

/**
 * ラップされた例外です。
 */
public final class WrappedException extends RuntimeException {

    public WrappedException() {
    }

    public WrappedException(Throwable cause) {
        super(cause);
    }
}
