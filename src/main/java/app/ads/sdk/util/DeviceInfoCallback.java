package app.ads.sdk.util;

import android.support.annotation.NonNull;

import app.config.AdMarkup;

/**
 * Receives the device info on the main thread.
 */
public interface DeviceInfoCallback {
    void onLoaded(@NonNull AdMarkup deviceInfo);
}
