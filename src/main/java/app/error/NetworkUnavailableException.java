/*
 * Unchecked exception with a fixed message for when no network is available.
 */
package app.error;

/**
 * ネットワーク未接続の例外です。
 */
public final class NetworkUnavailableException extends RuntimeException {

    public NetworkUnavailableException() {
        super("Network not available.");
    }
}
