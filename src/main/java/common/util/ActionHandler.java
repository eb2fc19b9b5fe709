package common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens addresses outside the app, and the helpers the page's links use.
 */
public final class ActionHandler {
    public final Activity activity;

    public ActionHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the address with whatever app views it; nothing happens when none can.
     */
    public void openUrl(String url) {
        try {
            // Uri.parse does not validate, so an address nothing can open ends only in the caught
            // exception.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // Nothing can open it.
        }
    }

    /**
     * The versionName as read from this package, or "" when the package can't be found.
     */
    public String getAppVersion() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * @return the number, 0 when the text is not one
     */
    public static int toInt(String text) {
        try {
            // Surrounding spaces are allowed: " 42 " gives 42, while "4.2" and null give 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * The script that collects the page's form (its named fields, and the pressed button when one
     * is given) and sends it to datasend://?actionUrl=…&name=value&…, which the WebViewClient
     * posts to the form's action.
     */
    public static String buildDataPreparingScript(String button) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. The name then stays inside the script's single-quoted string, for example
        // O'Neil becomes O\'Neil. A null button throws.
        String pressed = button.replace("\\", "\\\\").replace("'", "\\'");
        // Unchecked boxes, file fields, disabled or unnamed fields and every button but the
        // pressed one are left out. Only the first form on the page is read.
        return "javascript:(function(){"
                + "var f=document.forms[0];if(!f){return;}"
                + "var q=['actionUrl='+encodeURIComponent(f.action)];"
                + "for(var i=0;i<f.elements.length;i++){var e=f.elements[i];"
                + "if(!e.name||e.disabled){continue;}"
                + "if((e.type=='checkbox'||e.type=='radio')&&!e.checked){continue;}"
                + "if((e.type=='submit'||e.type=='button')&&e.name!='" + pressed + "'){continue;}"
                + "if(e.type=='file'){continue;}"
                + "q.push(encodeURIComponent(e.name)+'='+encodeURIComponent(e.value));}"
                + "location.href='datasend://?'+q.join('&');})();";
    }
}
