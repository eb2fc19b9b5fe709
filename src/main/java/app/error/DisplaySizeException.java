/*
 * Unchecked exception with a fixed message for a display that is too small.
 */
package app.error;

/**
 * 画面サイズ不足の例外です。
 */
public final class DisplaySizeException extends RuntimeException {

    public DisplaySizeException() {
        super("Display size too small.");
    }
}
