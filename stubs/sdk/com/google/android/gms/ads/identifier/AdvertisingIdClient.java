package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Play services' advertising ID (answered only where Play services run): the device
 * has one random advertising ID, with ad tracking allowed.
 */
public final class AdvertisingIdClient {
    private static final Info DEVICE_INFO = new Info(UUID.randomUUID().toString(), false);

    private AdvertisingIdClient() {
    }

    /**
     * This never throws and answers on any thread; Play services throws IllegalStateException when
     * called on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        return DEVICE_INFO;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
