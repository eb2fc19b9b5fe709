/*
 * Receives the outcome of a banner load on the main thread: loaded ad, failed ad fetch, or error.
 */
package app.banner;

import android.support.annotation.NonNull;

/**
 * AdBannerのコールバックのインターフェースです。
 */
public interface AdBannerCallback {
    void onAdLoaded(@NonNull AdBannerData data);

    /**
     * The data still carries the banner config, so a receiver can fall back to a filler.
     */
    void onAdLoadFailed(@NonNull AdBannerData data, @NonNull Exception e);

    void onError(@NonNull Exception e);
}
