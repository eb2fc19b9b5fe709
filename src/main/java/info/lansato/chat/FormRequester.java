/*
 * Encodes a map of fields as an application/x-www-form-urlencoded body and posts it through
 * JsonRequester.post, which returns the reply body only for a 200 reply. Fields follow HashMap
 * iteration order, so their order in the body isn't fixed.
 */
package info.lansato.chat;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * POSTs a form (UTF-8) to the app's server.
 */
final class FormRequester {
    private final Context context;

    FormRequester(Context context) {
        this.context = context;
    }

    /**
     * @return the reply body, null on failure
     */
    String send(String url, HashMap<String, String> params) throws UnsupportedEncodingException {
        // The & goes in only before the second and later pairs, so {a=1, b=x y} can give
        // "a=1&b=x+y", with URLEncoder writing a space as +; a null key or value makes encode
        // throw.
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return JsonRequester.post(url, "application/x-www-form-urlencoded; charset=UTF-8", form.toString());
    }
}
