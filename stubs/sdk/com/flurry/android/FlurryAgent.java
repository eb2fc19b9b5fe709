package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK (an outside service that can't run here): it takes the
 * calls the app makes and has nothing to send.
 */
public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }
}
