package com.unity3d.ads.android;

import android.app.Activity;

/**
 * Stand-in for the Unity Ads video SDK (an ad service that can't run here): after init a video can
 * show, and showing it plays it to the end through the listener.
 */
public final class UnityAds {
    private static IUnityAdsListener listener;
    private static Activity activity;
    private static String zone = "";

    private UnityAds() {
    }

    public static void init(Activity hostActivity, String gameId, IUnityAdsListener adsListener) {
        activity = hostActivity;
        listener = adsListener;
        listener.onFetchCompleted();
    }

    public static void changeActivity(Activity hostActivity) {
        activity = hostActivity;
    }

    public static boolean setZone(String zoneId) {
        zone = zoneId;
        return true;
    }

    public static boolean canShow() {
        return listener != null;
    }

    /**
     * Every callback runs inside this call, and the video is never reported as skipped.
     */
    public static boolean show() {
        if (listener == null) {
            return false;
        }
        listener.onShow();
        listener.onVideoStarted();
        listener.onVideoCompleted(zone, false);
        listener.onHide();
        return true;
    }
}
