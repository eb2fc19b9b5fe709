/*
 * Parses the banner configuration: size, template and noAdUrl are required, refresh and filler are
 * optional. A missing filler object sets hasFiller false with empty text; otherwise the filler's
 * JSON text is used as markup. A missing required key or a malformed noAdUrl throws JSONException,
 * which fails the whole load.
 */
package app.config;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * バナーの設定クラスです。
 */
public class BannerConfig {
    public final AdSize size;
    public final RefreshConfig refresh;
    public final String template;
    public final boolean hasFiller;
    public final String filler;
    public final URL noAdUrl;

    public BannerConfig(JSONObject json) throws JSONException {
        size = new AdSize(json.getJSONObject("size"));
        // optJSONObject yields null when the key is absent, and RefreshConfig turns that into
        // disabled.
        refresh = new RefreshConfig(json.optJSONObject("refresh"));
        template = json.getString("template");

        JSONObject fillerJson = json.optJSONObject("filler");
        if (fillerJson == null) {
            hasFiller = false;
            filler = "";
        } else {
            hasFiller = true;
            filler = fillerJson.toString();
        }

        try {
            noAdUrl = new URL(json.getString("noAdUrl"));
        } catch (MalformedURLException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
