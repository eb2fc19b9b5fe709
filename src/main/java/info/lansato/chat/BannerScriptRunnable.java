/*
 * Runs a built script in the activity's WebView on the UI thread, using evaluateJavascript from
 * KitKat on and loading it as a javascript: URL before that; nothing happens if the WebView is
 * null.
 */
package info.lansato.chat;

import android.os.Build;

final class BannerScriptRunnable implements Runnable {
    private AdBannerInjector parent;

    private String script;


    BannerScriptRunnable(AdBannerInjector parent, String script) {
        this.parent = parent;
        this.script = script;
    }

    @Override
    public void run() {
        if (parent.owner.activity.webView != null) {
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                parent.owner.activity.webView.loadUrl(script);
              } else {
                parent.owner.activity.webView.evaluateJavascript(script, null);
              }
        }
    }
}
