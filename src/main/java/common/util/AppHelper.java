/*
 * Puts text on the system clipboard for the activity it wraps, reporting false instead of throwing
 * when the clipboard service is unavailable.
 */
package common.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public final class AppHelper {
    private final Activity activity;

    public AppHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * @return whether the text was put on the clipboard
     */
    public boolean copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }
        // The text also serves as the clip's label; the new clip replaces whatever was on the
        // clipboard.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        return true;
    }
}
