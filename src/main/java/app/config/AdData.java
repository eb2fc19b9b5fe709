/*
 * Parses one ad object: its whole JSON text becomes the markup placed into the template, and
 * impUrl becomes the impression URL.
 */
package app.config;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 広告のデータクラスです。
 */
public final class AdData {
    public final String markup;
    public final URL impressionUrl;

    public AdData(JSONObject json) throws JSONException {
        this.markup = json.toString();

        try {
            this.impressionUrl = new URL(json.getString("impUrl"));
        } catch (MalformedURLException e) {
            // A malformed URL is rethrown as JSONException, so the loader handles it as a parse
            // failure.
            throw new JSONException(e.getMessage());
        }
    }
}
