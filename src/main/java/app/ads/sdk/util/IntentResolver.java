/*
 * Stateless static helpers: the SDK version string, a connectivity check and whether any activity
 * can take an intent.
 */
package app.ads.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class IntentResolver {
    private static final String SDK_VERSION = "1.0.0";

    private IntentResolver() {
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network gives null info, which counts as offline just like a network that is
        // present but not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Whether some activity can handle the intent.
     */
    public static boolean isAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
        // implicit startActivity can reach.
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
