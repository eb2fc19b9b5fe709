/*
 * Lists the external ad networks, each paired with a fixed string key.
 */
package app.adtype;

/**
 * 外部広告ネットワークのタイプです。
 */
public enum AdNetwork {
    ADMOB("admob"), UNITY("unity"), OTHER("");

    private final String key;

    AdNetwork(String key) {
        this.key = key;
    }

    public final String getKey() {
        return key;
    }
}
