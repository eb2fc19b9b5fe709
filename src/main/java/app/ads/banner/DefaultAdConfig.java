/*
 * An empty AdConfig subclass, used as AdBanner's fallback configuration.
 */
package app.ads.banner;

import app.ads.config.AdConfig;

final class DefaultAdConfig extends AdConfig {

    DefaultAdConfig() {
    }
}
