/*
 * Holds a banner configuration and an ad response together in final fields, so a callback receives
 * both settings and content at once.
 */
package app.banner;

import app.config.AdResponse;
import app.config.BannerConfig;

/**
 * 広告データを保持するクラスです。
 */
public final class AdBannerData {

    private final BannerConfig config;
    private final AdResponse adResponse;

    /**
     * The response may be the shared empty AdResponse when the ad fetch failed.
     */
    public AdBannerData(BannerConfig config, AdResponse adResponse) {
        this.config = config;
        this.adResponse = adResponse;
    }

    public final BannerConfig getConfig() {
        return config;
    }

    public final AdResponse getAdResponse() {
        return adResponse;
    }
}
