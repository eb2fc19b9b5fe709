package info.lansato.chat;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The page's "appLink" JavaScript interface.
 */
final class AppLinkInterface {
    private final Context context;
    private final MainActivity activity;
    private final String prefsName;

    AppLinkInterface(Context context, MainActivity activity, String prefsName) {
        this.context = context;
        this.activity = activity;
        this.prefsName = prefsName;
    }

    /**
     * @return the stored value (android_id, gps_adid, uniqueId), "" when there is none
     */
    @JavascriptInterface
    public String getValue(String key) {
        // Reads the private preferences file named by prefsName. It is called on the WebView's
        // JavaScript thread, not the main thread.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Fetches the dialog settings XML at url in the background and fills the dialog config.
     */
    @JavascriptInterface
    public void loadDialogConfig(String url) {
        // Returns at once, and the page gets no result from this call.
        new Thread(new MainActivity.DialogConfigLoader(activity, url)).start();
    }
}
