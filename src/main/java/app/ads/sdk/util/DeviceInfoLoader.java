/*
 * Looks up the advertising ID on a new background thread, because the Play services call blocks,
 * and posts the result to the main looper so the callback runs on the main thread. An IOException,
 * a Play services exception, a null info or a null ID leaves the shared empty DeviceInfo in place,
 * so the callback still receives a value in those cases.
 */
package app.ads.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import app.config.DeviceInfo;

/**
 * Reads the device's advertising ID and its limit-ad-tracking setting off the main thread;
 * DeviceInfo.getEmpty() when the ID can't be had.
 */
public final class DeviceInfoLoader {

    public final void load(final Context context, final DeviceInfoCallback callback) {
        // The handler is bound to the main looper rather than the caller's, so load can be called
        // from any thread and the result still lands on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceInfo deviceInfo = DeviceInfo.getEmpty();
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                    if (info != null && info.getId() != null) {
                        deviceInfo = new DeviceInfo(info.getId(), info.isLimitAdTrackingEnabled());
                    }
                } catch (IOException | GooglePlayServicesNotAvailableException
                        | GooglePlayServicesRepairableException e) {
                    // The empty device info stands in.
                }
                // The inner Runnable can capture only a final variable, so the possibly reassigned
                // deviceInfo is copied into one.
                final DeviceInfo result = deviceInfo;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(result);
                    }
                });
            }
        }).start();
    }
}
