/*
 * Performs HTTP GETs through a shared open step that checks the status before any caller reads, so
 * fetchString returns a UTF-8 body only for a 200 reply and send just fires the request. On any
 * other status the connection is disconnected and ErrorCodeException carries the code.
 */
package app.ads.core.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.error.ErrorCodeException;

/**
 * HTTP GETs to the ad server; a reply other than 200 throws ErrorCodeException with its code.
 */
public final class UrlFetcher {
    private UrlFetcher() {
    }

    /**
     * Collects the whole stream in 4096-byte chunks before decoding, so a UTF-8 character split
     * across chunks still decodes whole; the finally disconnects even when reading throws.
     */
    public static String fetchString(URL url) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                out.write(chunk, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public static void send(URL url) throws IOException {
        // Only the status check matters; the body is never read and the connection is dropped at
        // once.
        open(url).disconnect();
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // getResponseCode sends the request, so a non-200 reply throws here before any stream is
        // opened.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new ErrorCodeException(code);
        }
        return connection;
    }
}
