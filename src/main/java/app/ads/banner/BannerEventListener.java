/*
 * Receives results from AdBannerLoader and drives the banner's display and refresh cycle through
 * AdBanner's package fields. onAdLoaded and onAdLoadFailed run the same logic. AdMob banners show
 * the result that arrives in LOADING and then stop. Other banners show the first result in
 * currentBanner, stage each later result in nextBanner, and swap the two views after the refresh
 * interval before requesting the next result. Every path first requires canDisplay(), and results
 * arriving in IDLE or PAUSED are dropped.
 */
package app.ads.banner;

import android.support.annotation.NonNull;
import android.view.View;

import app.ads.config.AdConfig;
import app.banner.AdBannerCallback;
import app.banner.AdBannerData;
import app.banner.AdBannerView;
import app.config.AdResponse;
import app.error.WrappedException;

final class BannerEventListener implements AdBannerCallback {
    /**
     * The banner whose state, views, loader and handler these callbacks read and mutate.
     */
    private final AdBanner banner;
    private final AdConfig config;

    public BannerEventListener(final AdBanner banner, final AdConfig config) {
        this.banner = banner;
        this.config = config;
    }

    @Override
    public final void onAdLoaded(@NonNull final AdBannerData data) {
        // AdMob path: there is no staging view and no refresh timer.
        if (banner.isAdMob()) {
            if (banner.canDisplay(data)) {
                switch (banner.state) {
                    // Only the first result after load() or resume() is shown; the default branch
                    // ignores results in any other state.
                    case LOADING: {
                        banner.state = BannerState.LOADED;
                        // The view is cleared before reuse so that content from an earlier ad does
                        // not remain.
                        banner.currentBanner.reset();

                        // An empty response hides the view and reports the config's no-ad URL
                        // instead of the view's URL.
                        if (AdResponse.isEmpty(data.getAdResponse())){
                            banner.currentBanner.setVisibility(View.GONE);
                            banner.adLoader.sendImpression(data.getConfig().noAdUrl);
                        } else {
                            banner.showAd(banner.currentBanner, data);
                            banner.currentBanner.setVisibility(View.VISIBLE);
                            banner.adLoader.sendImpression(banner.currentBanner.getImpressionUrl());
                        }

                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } else {
            // Non-AdMob path, which supports timed refresh.
            if (banner.canDisplay(data)) {
                switch (banner.state) {
                    case LOADING: {
                        // Switching to LOADED sends the next result to the staging branch below,
                        // not back to the screen.
                        banner.state = BannerState.LOADED;
                        banner.currentBanner.reset();

                        banner.showAd(banner.currentBanner, data);
                        // The view stays hidden unless it reports a loaded ad.
                        banner.currentBanner.setVisibility(banner.currentBanner.isAdLoaded() ? View.VISIBLE : View.GONE);
                        banner.adLoader.sendImpression(banner.currentBanner.getImpressionUrl());

                        // The next ad is requested at once, so it is already staged in nextBanner
                        // when the interval runs out.
                        if (data.getConfig().refresh.enabled) {
                            banner.adLoader.loadFromCache();
                        }
                        break;
                    }
                    case LOADED: {
                        // The staged view is filled now, but its visibility changes only when the
                        // delayed swap runs.
                        banner.nextBanner.reset();
                        banner.showAd(banner.nextBanner, data);

                        if (data.getConfig().refresh.enabled) {
                            // For example, an intervalMillis of 30000 shows the staged ad about 30
                            // seconds after it arrives.
                            final long interval = data.getConfig().refresh.intervalMillis;
                            banner.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // If the banner was paused in the meantime, the swap is
                                    // skipped; pause() also removes pending runnables, and
                                    // resume() restarts the cycle from LOADING.
                                    if (banner.state == BannerState.LOADED) {
                                        AdBanner.log.debug("This banner has been refreshed.");

                                        banner.currentBanner.setVisibility(View.GONE);
                                        banner.nextBanner.setVisibility(banner.nextBanner.isAdLoaded() ? View.VISIBLE : View.GONE);
                                        banner.adLoader.sendImpression(banner.nextBanner.getImpressionUrl());

                                        // The reference swap makes the hidden old view the next
                                        // staging target, so only two views ever rotate.
                                        AdBannerView tmp = banner.currentBanner;
                                        banner.currentBanner = banner.nextBanner;
                                        banner.nextBanner = tmp;

                                        // This request lands in the LOADED branch again and posts
                                        // the next delayed swap, which keeps the cycle going.
                                        banner.adLoader.loadFromCache();
                                    }
                                }
                            }, interval);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onAdLoadFailed(@NonNull final AdBannerData data, @NonNull final Exception e) {
        // A failed load is logged, but the data still carries a config and possibly a response, so
        // the slot is filled and refresh continues exactly as in onAdLoaded.
        AdBanner.log.debug("AdBannerListener#onFailure(AdBanner banner, Exception e)", e);
        new WrappedException(e);

        if (banner.isAdMob()) {
            if (banner.canDisplay(data)) {
                switch (banner.state) {
                    case LOADING: {
                        banner.state = BannerState.LOADED;
                        banner.currentBanner.reset();

                        // With an empty response the view is hidden and the config's no-ad URL is
                        // reported, as in onAdLoaded.
                        if (AdResponse.isEmpty(data.getAdResponse())){
                            banner.currentBanner.setVisibility(View.GONE);
                            banner.adLoader.sendImpression(data.getConfig().noAdUrl);
                        } else {
                            banner.showAd(banner.currentBanner, data);
                            banner.currentBanner.setVisibility(View.VISIBLE);
                            banner.adLoader.sendImpression(banner.currentBanner.getImpressionUrl());
                        }

                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } else {
            if (banner.canDisplay(data)) {
                switch (banner.state) {
                    case LOADING: {
                        banner.state = BannerState.LOADED;
                        banner.currentBanner.reset();

                        banner.showAd(banner.currentBanner, data);
                        // Hidden when the view has no loaded ad, for example when only filler was
                        // drawn.
                        banner.currentBanner.setVisibility(banner.currentBanner.isAdLoaded() ? View.VISIBLE : View.GONE);
                        banner.adLoader.sendImpression(banner.currentBanner.getImpressionUrl());

                        if (data.getConfig().refresh.enabled) {
                            banner.adLoader.loadFromCache();
                        }
                        break;
                    }
                    case LOADED: {
                        banner.nextBanner.reset();
                        banner.showAd(banner.nextBanner, data);

                        // The refresh timer is armed even after a failure, so a later success can
                        // replace the staged view.
                        if (data.getConfig().refresh.enabled) {
                            final long interval = data.getConfig().refresh.intervalMillis;
                            banner.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (banner.state == BannerState.LOADED) {
                                        AdBanner.log.debug("This banner has been refreshed.");

                                        banner.currentBanner.setVisibility(View.GONE);
                                        banner.nextBanner.setVisibility(banner.nextBanner.isAdLoaded() ? View.VISIBLE : View.GONE);
                                        banner.adLoader.sendImpression(banner.nextBanner.getImpressionUrl());

                                        AdBannerView tmp = banner.currentBanner;
                                        banner.currentBanner = banner.nextBanner;
                                        banner.nextBanner = tmp;

                                        banner.adLoader.loadFromCache();
                                    }
                                }
                            }, interval);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onError(@NonNull final Exception e) {
        AdBanner.log.debug("AdBannerListener#onFailure(AdBanner banner, Exception e)", e);
        new WrappedException(e);
    }
}
