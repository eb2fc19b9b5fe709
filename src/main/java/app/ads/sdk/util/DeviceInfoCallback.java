package app.ads.sdk.util;

import android.support.annotation.NonNull;

import app.config.DeviceInfo;

/**
 * Receives the device info on the main thread.
 */
public interface DeviceInfoCallback {
    /**
     * Never receives null. The empty device info stands in when no ID is read.
     */
    void onLoaded(@NonNull DeviceInfo deviceInfo);
}
