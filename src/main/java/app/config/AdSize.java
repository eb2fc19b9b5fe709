/*
 * Ad width and height from required JSON integers; the view multiplies them by screen density.
 */
package app.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 広告サイズのデータクラスです。
 */
public final class AdSize {
    public final int width;
    public final int height;

    public AdSize(JSONObject json) throws JSONException {
        this(json.getInt("width"), json.getInt("height"));
    }

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
