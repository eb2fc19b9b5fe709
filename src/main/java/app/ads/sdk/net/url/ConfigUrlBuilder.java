package app.ads.sdk.net.url;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The address of a frame's banner config on the ad server.
 */
public final class ConfigUrlBuilder {
    /**
     * Must end with '/', because both builders append a path straight after it.
     */
    static final String BASE_URL = "http://sdk.banner.example/";

    private ConfigUrlBuilder() {
    }

    public static URL build(String frameId) throws UnsupportedEncodingException, MalformedURLException {
        // frameId must be non-null. It is URL-encoded into the query.
        return new URL(BASE_URL + "config?frame_id=" + URLEncoder.encode(frameId, "UTF-8"));
    }
}
