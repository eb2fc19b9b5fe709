package info.lansato.chat;

import android.webkit.WebChromeClient;

/**
 * The WebView's chrome client; with one set, the page's JavaScript alert and confirm dialogs show.
 */
final class ChatWebChromeClient extends WebChromeClient {
    /**
     * Held for the activity. Every callback keeps WebChromeClient's default behaviour.
     */
    final MainActivity activity;

    ChatWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }
}
