/*
 * Unchecked exception with a fixed message for a frame id that is not found.
 */
package app.error;

/**
 * フレームID未存在の例外です。
 */
public final class FrameNotFoundException extends RuntimeException {

    public FrameNotFoundException() {
        super("Frame id not found.");
    }
}
