/*
 * Wraps the required ad object of an ad-server response. A single private empty instance, with a
 * null ad, stands for a failed fetch.
 */
package app.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 広告レスポンスのデータクラスです。
 */
public final class AdResponse {
    public final AdData ad;

    public AdResponse(JSONObject json) throws JSONException {
        this.ad = new AdData(json.getJSONObject("ad"));
    }

    private AdResponse() {
        this.ad = null;
    }

    private static final AdResponse EMPTY = new AdResponse();

    public static AdResponse getEmpty() {
        return EMPTY;
    }

    public static boolean isEmpty(AdResponse response) {
        // equals is not overridden, so only the shared EMPTY instance matches, and null gives
        // false.
        return EMPTY.equals(response);
    }
}
