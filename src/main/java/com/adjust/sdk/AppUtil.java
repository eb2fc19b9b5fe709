package com.adjust.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * The app's text and network helpers.
 */
public final class AppUtil {
    /**
     * Where a banner template takes its ad markup; the ad server writes it into its templates.
     */
    public static final String MARKUP_PLACEHOLDER = "%%adMarkup%%";

    private AppUtil() {
    }

    /**
     * @return the template with its ad-markup placeholder replaced by the markup
     */
    public static String fillMarkup(String template, String markup) {
        // Every occurrence is replaced. A template without the placeholder comes back unchanged.
        return replace(template, MARKUP_PLACEHOLDER, markup);
    }

    /**
     * @return the text with every target replaced by the value
     */
    public static String replace(String text, String target, String value) {
        // Literal replacement, not a regular expression. A null argument throws.
        return text.replace(target, value);
    }

    /**
     * @return true only for a non-empty lower-case hex string
     */
    public static boolean isHex(String text) {
        // Upper-case digits fail: "ab12" passes, "AB12" does not.
        return text != null && text.matches("[0-9a-f]+");
    }

    /**
     * @return the query parameter's value as written in the url, "" when absent
     */
    public static String getQueryParameter(String url, String name) {
        int query = url.indexOf('?');
        if (query >= 0) {
            // The first pair whose text starts with name= wins, and its value stays
            // percent-encoded. For "x?a=1&ab=2", name "a" gives "1" and "ab" gives "2".
            for (String pair : url.substring(query + 1).split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    /**
     * @return the URL-decoded text, the text itself when it can't be decoded
     */
    public static String urlDecode(String text, String charset) {
        try {
            // An invalid escape, such as a lone '%', makes decode throw IllegalArgumentException.
            return URLDecoder.decode(text, charset);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * @return the body of an HTTP GET of the url, "" on any failure
     */
    public static String httpGet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 60 seconds each for connecting and for reading.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            String body = body(connection);
            // A non-200 reply yields null from body(), returned as "".
            return body == null ? "" : body;
        } catch (IOException | RuntimeException e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @return the UTF-8 body of a 200 reply, null for another reply
     */
    public static String body(HttpURLConnection connection) throws IOException {
        // getResponseCode() sends the request, and failures there propagate as IOException.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                body.write(chunk, 0, n);
            }
            return body.toString("UTF-8");
        }
    }
}
