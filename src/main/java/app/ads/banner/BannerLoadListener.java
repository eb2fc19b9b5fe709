/*
 * Continues AdBanner.load() once device info arrives. It stores the info, builds the config and ad
 * URLs from the banner's settings, and replaces any previous loader. It then rebuilds the two
 * child views and starts the first load from cache. State is set to LOADING just before that load,
 * so BannerEventListener shows the first result.
 */
package app.ads.banner;

import android.support.annotation.NonNull;

import app.banner.AdBannerLoader;
import app.banner.AdBannerView;
import app.config.DeviceInfo;
import app.error.WrappedException;

import app.ads.sdk.net.url.AdUrlBuilder;
import app.ads.sdk.net.url.ConfigUrlBuilder;
import app.ads.sdk.util.DeviceInfoCallback;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

final class BannerLoadListener implements DeviceInfoCallback {
    private final AdBanner banner;

    public BannerLoadListener(AdBanner banner) {
        this.banner = banner;
    }

    @Override
    public final void onLoaded(@NonNull final DeviceInfo deviceInfo) {
        // Stored first because the ad URL below is built from banner.deviceInfo.
        banner.deviceInfo = deviceInfo;

        try {
            final URL configUrl = ConfigUrlBuilder.build(banner.frameId);
            final URL adUrl = AdUrlBuilder.build(
                    banner.getContext(),
                    banner.frameId,
                    banner.deviceInfo,
                    banner.testMode,
                    banner.adNetwork,
                    banner.extraParam1,
                    banner.extraParam2);

            // A loader from an earlier callback is replaced: its thread is stopped.
            if (banner.adLoader != null) {
                banner.adLoader.quit();
            }
            // The new loader reports its results to a BannerEventListener bound to this banner.
            banner.adLoader = new AdBannerLoader(configUrl, adUrl, new BannerEventListener(banner, banner.config));

            // Views from an earlier callback are discarded, so the layout holds exactly the two
            // new views.
            banner.removeAllViews();

            banner.currentBanner = new AdBannerView(banner.getContext(), banner, banner.config, banner.testMode);
            banner.addView(banner.currentBanner);
            banner.nextBanner = new AdBannerView(banner.getContext(), banner, banner.config, banner.testMode);
            banner.addView(banner.nextBanner);

            // Must precede loadFromCache(): BannerEventListener drops results that arrive in any
            // state other than LOADING or LOADED.
            banner.state = BannerState.LOADING;
            banner.adLoader.loadFromCache();
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            // A URL that cannot be built ends the load; the error is logged and rethrown wrapped
            // from this callback.
            AdBanner.log.debug("AdBannerListener#onFailure(AdBanner banner, Exception e)", e);
            throw new WrappedException(e);
        }
    }
}
