package com.unity3d.ads.android;

/** Stand-in for the Unity Ads SDK's callbacks. */
public interface IUnityAdsListener {
    void onHide();

    void onShow();

    void onVideoStarted();

    void onVideoCompleted(String zone, boolean skipped);

    void onFetchCompleted();

    void onFetchFailed();
}
