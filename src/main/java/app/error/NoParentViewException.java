/*
 * Unchecked exception with a fixed message for a view that has no parent.
 */
package app.error;

/**
 * 親ビュー未存在の例外です。
 */
public final class NoParentViewException extends RuntimeException {

    public NoParentViewException() {
        super("It has no parent view.");
    }
}
