/*
 * Unchecked exception whose message is the numeric error code as text.
 */
package app.error;

/**
 * エラーコードを持った例外です。
 */
public final class ErrorCodeException extends RuntimeException {

    public ErrorCodeException(int errorCode) {
        super(String.valueOf(errorCode));
    }
}
