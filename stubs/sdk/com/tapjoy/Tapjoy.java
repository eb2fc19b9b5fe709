package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

/**
 * Stand-in for the Tapjoy video-ad SDK (an ad service that can't run here): connecting always
 * succeeds.
 */
public final class Tapjoy {
    private Tapjoy() {
    }

    /**
     * Success is reported at once, whatever the key, before connect returns.
     */
    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        listener.onConnectSuccess();
        return true;
    }
}
