/*
 * Reads an optional refresh interval in seconds; a missing object, a missing key or a value of
 * zero or less disables refresh.
 */
package app.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * バナーのリフレッシュ設定クラスです。
 */
public final class RefreshConfig {
    public final boolean enabled;
    public final long intervalMillis;

    RefreshConfig(JSONObject json) throws JSONException {
        if (json != null && json.optLong("interval") > 0) {
            enabled = true;
            // Seconds to milliseconds: an interval of 30 gives 30000.
            intervalMillis = json.getLong("interval") * 1000;
        } else {
            enabled = false;
            intervalMillis = 0;
        }
    }
}
