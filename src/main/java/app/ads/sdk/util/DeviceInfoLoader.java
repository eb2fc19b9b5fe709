package app.ads.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import app.config.AdMarkup;

/**
 * Reads the device's advertising ID off the main thread. The device info holds the ID as content
 * and limit-ad-tracking as its filler flag; AdMarkup.getEmpty() when the ID can't be had.
 */
public final class DeviceInfoLoader {

    public final void load(final Context context, final DeviceInfoCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdMarkup deviceInfo = AdMarkup.getEmpty();
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                    if (info != null && info.getId() != null) {
                        deviceInfo = new AdMarkup(info.getId(), info.isLimitAdTrackingEnabled());
                    }
                } catch (IOException | GooglePlayServicesNotAvailableException
                        | GooglePlayServicesRepairableException e) {
                    // The empty device info stands in.
                }
                final AdMarkup result = deviceInfo;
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
